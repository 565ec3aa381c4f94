/*
 * Stores three lists, three strings, four handlers, an action, a three-argument content function
 * and six numbers, and exposes them as a function of Composer and Int that passes every field to
 * vodScreensContent.
 */
package com.garsadex.tv.ui

import androidx.compose.runtime.Composer

class VodScreensContentLambda(
    val firstList: List<*>,
    val firstText: String,
    val firstHandler: Function1<*, *>,
    val secondText: String,
    val secondHandler: Function1<*, *>,
    val firstNumber: Int,
    val action: Function0<*>,
    val secondNumber: Int,
    val thirdHandler: Function1<*, *>,
    val secondList: List<*>,
    val thirdText: String,
    val fourthHandler: Function1<*, *>,
    val thirdNumber: Int,
    val thirdList: List<*>,
    val content: Function3<*, *, *, *>,
    val fourthNumber: Int,
    val fifthNumber: Int,
    val sixthNumber: Int,
) : (Composer, Int) -> Unit {
    /**
     * The composer and changed flags go after all the stored fields, so vodScreensContent receives
     * them as its last two arguments.
     */
    override fun invoke(composer: Composer, changed: Int) {
        vodScreensContent(
            firstList, firstText, firstHandler, secondText, secondHandler, firstNumber, action, secondNumber,
            thirdHandler, secondList, thirdText, fourthHandler, thirdNumber, thirdList, content, fourthNumber,
            fifthNumber, sixthNumber, composer, changed,
        )
    }
}
