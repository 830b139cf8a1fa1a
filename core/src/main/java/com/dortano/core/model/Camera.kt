package com.dortano.core.model

import kotlinx.serialization.Serializable

/** A camera the app can take pictures with: an IP camera ([IpCameraId]) or none ([DisabledCameraId]). */
interface CameraId

/** No camera: taking pictures is turned off. */
data object DisabledCameraId : CameraId

/** What a picture is taken for (a ticket's load, a vehicle...), by which the camera for it is chosen. */
@Serializable @JvmInline value class CameraPurpose(val name: String)
