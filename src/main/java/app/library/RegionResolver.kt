/*
 * Picks one region for a game from its available region sets and pairs it with a reason label;
 * when nothing fits, it returns null with the 没有 label. Every comparison uses trimmed region codes
 * lowercased with Locale.ROOT. resolveGameRegion normalises the game's sets, then tries a guess
 * from the game code or the game's own or base region. When those cannot decide, it falls back to
 * resolveRegion with the preferred region.
 */
package app.library

import java.util.Locale

/**
 * 区域解析：从游戏可用的地区集合里选出要用的地区，并附上选择理由。
 */
object RegionResolver {
    // 细分地区到上级地区的映射
    val REGION_ALIASES: Map<String, String> = mapOf(
        "de" to "eu", "fr" to "eu", "sp" to "eu", "it" to "eu", "nl" to "eu", "dk" to "eu",
    )

    fun resolveRegion(region: String?, regionSet: Set<String>): RegionSetChoice {
        val region = region?.trim()?.lowercase(Locale.ROOT).orEmpty()
        // regionSet must already be normalised by the caller. For example, " DE " with {eu, us}
        // finds no de and then returns eu through its alias.
        if (region.isNotEmpty() && regionSet.contains(region)) return RegionSetChoice(region, "首选地区")
        if (region.isNotEmpty()) {
            val alias = REGION_ALIASES[region]
            if (alias != null && regionSet.contains(alias)) return RegionSetChoice(alias, "上级地区")
        }
        // A set holding only wor accepts any input, including an empty or unknown region.
        if (regionSet == setOf("wor")) return RegionSetChoice("wor", "首选地区")
        return RegionSetChoice(null, "没有")
    }

    fun resolve(game: RegionSetQuery): RegionSetChoice = resolveGameRegion(game)

    fun resolveGameRegion(game: RegionSetQuery): RegionSetChoice {
        val regionSet = game.regionSets.map { it.trim().lowercase(Locale.ROOT) }.filter { it.isNotEmpty() }.toSet()
        // wor is dropped whenever a specific region exists: for example, {US, wor} gives {us}. It
        // is kept only when it is the sole entry.
        val exactRegionSet = regionSet.filterNot { it == "wor" }.toSet().ifEmpty { if ("wor" in regionSet) setOf("wor") else regionSet }
        val preferredRegion = game.preferredRegion
        if (game.suspectedModified) {
            // 按游戏代码首字母推断地区：E→us、J→jp、P→eu
            val firstCell = (game.gameCode ?: "").trim()
            // Only the first letter of the trimmed game code counts, so other letters or an empty
            // code give no guess.
            val game = if (firstCell.isEmpty()) "" else when (firstCell.first().uppercaseChar()) {
                'E' -> "us"
                'J' -> "jp"
                'P' -> "eu"
                else -> null
            }.orEmpty()
            if (game.isNotEmpty() && game in exactRegionSet) return RegionSetChoice(game, "游戏代码")
            return resolveRegion(preferredRegion, exactRegionSet)
        }
        val versionKind = game.versionKind
        // A translated version always uses baseRegion, and a modified version uses it only when it
        // is not blank; otherwise the game's own region is used.
        val usesInheritedRegion = versionKind == "翻译版本" || (versionKind == "改版" && !game.baseRegion.isNullOrBlank())
        // 翻译版本以及标了基底地区的改版，按基底地区解析
        val exactRegion = (if (usesInheritedRegion) game.baseRegion else game.region)?.trim()?.lowercase(Locale.ROOT).orEmpty()
        if (exactRegion.isEmpty()) return RegionSetChoice(null, "没有")
        // A worldwide region that the sets do not list defers to the preferred region.
        if (exactRegion == "wor" && "wor" !in exactRegionSet) return resolveRegion(preferredRegion, exactRegionSet)
        if (exactRegion in exactRegionSet) return RegionSetChoice(exactRegion, if (usesInheritedRegion) "基底所在地区" else "自己的地区")
        val alias = REGION_ALIASES[exactRegion]
        if (alias != null && alias in exactRegionSet) return RegionSetChoice(alias, "上级地区")
        if (exactRegionSet == setOf("wor")) return RegionSetChoice("wor", "首选地区")
        return RegionSetChoice(null, "没有")
    }
}
