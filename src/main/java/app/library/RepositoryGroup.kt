package app.library

/** What Dispatcher kind 6 receives; the language-name list it builds reads nothing from it. */
typealias RepositoryGroup = Any
