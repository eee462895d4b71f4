package dialog

/** The confirmation an access request's detail screen asks for before it acts. */
enum class DialogAction {
    REVOKE,
    DENY
}
