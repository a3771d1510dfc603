/*
 * Lists a picture's four load states; PictureDetail starts in UNLOADED.
 */
package dorbevik.com.available.ServerDataModels

enum class PictureStatus{
    UNLOADED,
    LOADING,
    AVAILABLE,
    NOT_AVAILABLE
}
