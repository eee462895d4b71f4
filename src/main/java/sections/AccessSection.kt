package sections

/** The sections of the access-request list, in the order they show. */
enum class AccessSection {
    Pending,
    Active,
    Past
}
