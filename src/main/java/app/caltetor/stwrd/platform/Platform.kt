package app.caltetor.stwrd.platform

import app.caltetor.proto.v1.stwrd.DeviceKind

/** The kind of device this build runs on, sent when provisioning. */
internal expect val deviceKind: DeviceKind
