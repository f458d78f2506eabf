/*
 * Enumerates the two account roles; PARENT has ordinal 0 and CHILD has ordinal 1.
 */
package com.draritro.yecircle

enum class UserRole {
    PARENT,
    CHILD
}
