package com.beldanix.vbyantisip;

/**
 * Holds a copy of the most recent image buffer passed to update_image.
 */
class AsyncImageObject {
	public int size = 0;
	public byte[] data = null;

	public AsyncImageObject() {
	}

	/**
	 * call this for a new image buffer
	 * 
	 * @param image
	 *            byte[] to update buffer
	 */
	public void update_image(byte[] image, int size, int pix_fmt, int w, int h) {
		// allocate a new buffer whenever the size changes

		if ((this.size != size) || (this.data == null)) {
			this.data = new byte[size];
		}

		this.size = size;

		// image must hold at least size bytes. h, w and pix_fmt are not used.
		System.arraycopy(image, 0, this.data, 0, size);

	}
}
