package app.cheats

enum class Arrow { LEFT, RIGHT, UP, DOWN }
