package flipboard.ads

object AdSizeUtil {
    /**
     * Whether an image of [imageWidth] x [imageHeight] scaled by [scale] may fill an area of
     * [areaWidth] x [areaHeight]: only when what it loses on each side stays within [cropInset]
     * pixels (the crop keeps clear of what matters near the edges).
     */
    @JvmStatic
    fun shouldZoom(imageWidth: Int, imageHeight: Int, areaWidth: Int, areaHeight: Int, scale: Float, cropInset: Int): Boolean {
        val cropX = (imageWidth * scale - areaWidth) / 2
        val cropY = (imageHeight * scale - areaHeight) / 2
        return cropX <= cropInset && cropY <= cropInset
    }
}
