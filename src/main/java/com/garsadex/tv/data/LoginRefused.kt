package com.garsadex.tv.data

/** Thrown when the server did not accept the login. */
class LoginRefused : XtreamException("Your username or password was not accepted by the server.")
