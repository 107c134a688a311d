package app.capture

/** Where battery saves live; PackageHelpers.buildBatteryPaths reads the ordinal. */
enum class CoreSharing { SHARED_GROUP, CORE_ISOLATED }
