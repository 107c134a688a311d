/*
 * Page state holding a mutable list of cheat version nodes.
 */
package app.cheats



internal class VersionList(
    val versions: ArrayList<CheatVersionNode>,
) : CheatPageState()
