package app.library

/**
 * Schema 迁移契约（纯数据）：本类只承载一份 schema 的建表 SQL 与相邻迁移脚本。
 */
///
/// 构造时校验：迁移脚本正好覆盖 2..version，
/// 每个 preservedTable 都能在 createSql 中找到，且不出现在任何迁移脚本中。

class SchemaMigration(
    val version: Int,
    /** 当前 schema 的完整建表 SQL。 */
    val createSql: String,
    /** 相邻迁移脚本：版本号（2..version）→ 脚本。 */
    val migrationScripts: LinkedHashMap<Int, String>,
    /** 可由 createSql 重建的表：迁移脚本不得涉及。 */
    val preservedTables: List<String>
) {
    /** The schema version the app supports, as RomAction names it. */
    val latestVersion: Int get() = version

    init {
        require(version >= 1)
        // 迁移脚本必须正好覆盖 2..version
        val expected = (2..version).toSet()
        require(migrationScripts.keys == expected) {
            "迁移脚本应正好覆盖 $expected" + "" + migrationScripts.keys
        }
        // 可重算的表必须能在 createSql 中找到，且不得出现在任何迁移脚本中
        for (table in preservedTables) {
            SqliteHelpers.extractRecomputableSql(createSql, table)
            require(migrationScripts.values.none { it.contains(table) }) {
                "迁移脚本不应改可重算的表 $table"
            }
        }
    }
}
