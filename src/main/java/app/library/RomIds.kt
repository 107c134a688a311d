/*
 * Groups stateless helpers for ROM rows: id parsing, correction liveness, hex encoding, delegated
 * name resolution, splitting one name into Chinese and English slots, and reading an emulator
 * setting by key. resolveGame and hex only forward to NameResolver and FileNames.
 */
package app.library

object RomIds {
  /**
   * For example, "rom:42" and "42" both give 42 because the prefix is optional, while "rom:x" or a
   * number past Long range gives null.
   */
  fun parseRomId(id: String): Long? = id.removePrefix("rom:").toLongOrNull()

  /** A correction that is live and sets something: the test RomLibrary.findCorrection applies. */
  fun isEffective(c: UserCorrectionRow): Boolean = !c.superseded &&
    !(c.gameId == null && !c.excluded && c.versionId == null && c.title == null && c.language == null && c.note == null)

  /** Lowercase hex, as the showcase's file rows carry a sha1. */
  fun hex(bytes: ByteArray): String = FileNames.sha1Hex(bytes)

  /** [NameResolver.resolveInfo] under the name ShowcaseTask calls it by. */
  fun resolveGame(
    identification: Identification?,
    correction: UserCorrectionRow?,
    versionGameId: Long?,
    versionKind: String?,
    languages: Collection<String>,
    baseVersionId: Long?,
  ): ResolvedInfo = NameResolver.resolveInfo(identification, correction, versionGameId, versionKind, languages, baseVersionId)

  // 中英名可空；去空白后两侧皆空才用 name 兜底。含汉字归中文，否则归英文
  fun splitNames(
    name: String,
    inputZh: String?,
    inputEn: String?,
  ): Pair<String, String> {
    // Trimming plus orEmpty turns null and whitespace-only inputs alike into empty strings.
    val zh = inputZh?.trim().orEmpty()
    val en = inputEn?.trim().orEmpty()
    // If either side is non-empty, the pair is returned unchanged even with the other side empty,
    // and name is ignored.
    if (zh.isNotEmpty() || en.isNotEmpty()) return Pair(zh, en)
    val fallback = name.trim()
    if (fallback.isEmpty()) return Pair("", "")
    // For example, name " Zelda " with both inputs null gives ("", "Zelda"), while a name that
    // TitleSorter.containsHan accepts fills the first slot instead.
    return if (TitleSorter.containsHan(fallback)) Pair(fallback, "") else Pair("", fallback)
  }

  // 按 emulatorKey 取设定值：global 为真取全局值，否则取当前值；未知 key 返回空串。
  fun emulatorSetting(
    settings: ComposedSettings,
    emulatorKey: String,
    global: Boolean,
  ): String = when (emulatorKey) {
    "overlay" -> if (global) settings.globalOverlay else settings.overlay
    "rewind" -> if (global) settings.globalRewind else settings.rewind
    "rumble" -> if (global) settings.globalRumble else settings.rumble
    "fast_forward" -> if (global) settings.globalFastForward else settings.fastForward
    "picture" -> if (global) settings.globalPicture else settings.picture
    "run_ahead" -> if (global) settings.globalRunAhead else settings.runAhead
    "fps" -> if (global) settings.globalFps else settings.fps
    "select_release" -> if (global) settings.globalSelectRelease else settings.selectRelease
    "color" -> if (global) settings.globalColor else settings.color
    "scale" -> if (global) settings.globalScale else settings.scale
    "turbo" -> if (global) settings.globalTurbo else settings.turbo
    "frame_blend" -> if (global) settings.globalFrameBlend else settings.frameBlend
    "fps_position" -> if (global) settings.globalFpsPosition else settings.fpsPosition
    "motion_sensitivity" -> if (global) settings.globalMotionSensitivity else settings.motionSensitivity
    else -> ""
  }
}
