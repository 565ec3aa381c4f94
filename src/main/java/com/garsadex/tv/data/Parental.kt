/*
 * Keeps the parental lock state: the enabled flag and PIN persist in the "parental"
 * SharedPreferences file, while the unlocked flag and the set of adult category ids live only in
 * memory. Call init first. Until then, getters return their defaults (enabled true, PIN
 * DEFAULT_PIN) and setters do nothing. addCategories grows lockedIds, and lockedCat and ok combine
 * it with enabled and unlocked to decide what is hidden. Changes increment version so Compose
 * readers recompose.
 */
package com.garsadex.tv.data

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Khóa phụ huynh: khóa các danh mục 18+ (nhận diện theo tên). PIN mặc định 0000.
 *  Phiên "mở khóa" chỉ giữ trong bộ nhớ. */
object Parental {
    const val DEFAULT_PIN = "0000"
    private var prefs: SharedPreferences? = null
    fun init(ctx: Context) { if (prefs == null) prefs = ctx.applicationContext.getSharedPreferences("parental", Context.MODE_PRIVATE) }

    var enabled: Boolean
        get() = prefs?.getBoolean("on", true) ?: true
        set(v) { prefs?.edit()?.putBoolean("on", v)?.apply(); version++ }

    var pin: String
        get() = prefs?.getString("pin", DEFAULT_PIN) ?: DEFAULT_PIN
        set(v) { prefs?.edit()?.putString("pin", v)?.apply() }

    fun check(v: String): Boolean = v == pin

    /** Bộ đếm tăng mỗi khi trạng thái khóa đổi — để UI recompose. */
    var version by mutableStateOf(0)
    /** true = đã mở khóa mục 18+ trong phiên này. */
    var unlocked by mutableStateOf(false)

    fun lock() { if (unlocked) { unlocked = false; version++ } }
    fun unlock() { if (!unlocked) { unlocked = true; version++ } }

    // Nhận diện mục 18+ theo tên danh mục.
    private val ADULT = Regex("(?i)(adult|xxx|18\\s*\\+|porn)")
    /**
     * The match is case-insensitive and can occur anywhere in the name, so "Adults Only" and "18
     * +" both count.
     */
    fun isAdultName(name: String): Boolean = ADULT.containsMatchIn(name)

    var accountPassword: () -> String? = { null }

    @Volatile
    var lockedIds: Set<String> = emptySet()
        private set
    fun addCategories(cats: List<Category>) {
        val ids = cats.filter { isAdultName(it.name) }.map { it.id }
        // version only increments when at least one id is new. For example, with lockedIds {"5"},
        // adding ids ["5"] changes nothing. Ids are never removed.
        if (ids.isNotEmpty() && ids.any { it !in lockedIds }) { lockedIds = lockedIds + ids; version++ }
    }

    /**
     * A category is locked only when the lock is enabled, the session is not unlocked, and the id
     * was collected by addCategories.
     */
    fun lockedCat(id: String) = enabled && !unlocked && id in lockedIds
    fun ok(ch: Channel) = !lockedCat(ch.categoryId)
}
