package app.library

private data class Indexed(val status: FileIndexer.Status, val files: Map<String, EmulatorSyncService.UriScan>, val failure: String?)
