package app.lorbetix

/** 角色与槽位的规格条目。 */
data class RoleSlotSpec(
    val role: String,
    val slot: String,           // 槽名
    val required: Boolean,
    val present: Boolean,
)
