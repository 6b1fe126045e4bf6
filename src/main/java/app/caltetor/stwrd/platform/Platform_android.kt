/*
 * Supplies the Android value for the shared device-kind declaration.
 */
package app.caltetor.stwrd.platform

import app.caltetor.proto.v1.stwrd.DeviceKind

internal actual val deviceKind: DeviceKind = DeviceKind.DEVICE_KIND_ANDROID
