package app.telvilio.core

/** Why a winner was decided. */
enum class WinReason { FINISH, LIMIT_EXTRA, LIMIT_TOP, ELIM }
