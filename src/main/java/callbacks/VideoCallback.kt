package callbacks

/**
 * The type of VideoActivity.videoSource, which a host app may set; the video screen calls nothing
 * on it.
 */
interface VideoCallback
