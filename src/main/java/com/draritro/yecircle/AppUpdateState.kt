/*
 * Models the update flow as a sealed set of states; all but Idle carry the release involved,
 * though Failed's may be null.
 */
package com.draritro.yecircle

sealed class AppUpdateState {
    data object Idle : AppUpdateState()

    data class Available(
        val info: AppUpdateInfo
    ) : AppUpdateState()

    data class Downloading(
        val info: AppUpdateInfo,
        val progressPercent: Int
    ) : AppUpdateState()

    data class PermissionRequired(
        val info: AppUpdateInfo
    ) : AppUpdateState()

    data class Installing(
        val info: AppUpdateInfo
    ) : AppUpdateState()

    /**
     * A null info lets a failure be reported without any release attached.
     */
    data class Failed(
        val info: AppUpdateInfo?,
        val message: String
    ) : AppUpdateState()
}
