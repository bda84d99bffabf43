/*
 * Prepares an AWT image for JPEG encoding: the constructor reads the image size, allocates
 * per-component arrays, then grabs every pixel and converts it into Y, Cb and Cr float planes kept
 * in componentData. Each plane's size is rounded up to whole 8-pixel blocks and scaled by that
 * component's sampling factor relative to the largest one. paddedX/paddedY and
 * blockCountX/blockCountY record the result. downsample averages 2×2 pixel groups of a plane into
 * a component's scaled size.
 */
import java.awt.AWTException;
import java.awt.Image;
import java.awt.image.PixelGrabber;

class JpegEncoder {

	public Image image;
	public int width;
	public int height;
	public int blockSize = 8;
	public int componentCount = 3;
	public int[] componentIds = { 1, 2, 3 };
	public int[] horizontalSamplingFactors = { 1, 1, 1 };
	public int[] verticalSamplingFactors = { 1, 1, 1 };
	/**
	 * Component 0 uses table 0 and the other two components share table 1; the same split holds
	 * for the AC and quantisation ids below.
	 */
	public int[] dcHuffmanTableIds = { 0, 1, 1 };
	public int[] acHuffmanTableIds = { 0, 1, 1 };
	public int[] quantTableIds = { 0, 1, 1 };
	/**
	 * Field initializers run in declaration order, so componentCount is already 3 here; entries
	 * stay false unless loadPixels finds padding.
	 */
	public boolean[] paddedX = new boolean[componentCount];
	public boolean[] paddedY = new boolean[componentCount];
	public int spectralStart = 0;
	public int spectralEnd = 63;
	public int successiveHigh = 0;
	public int successiveLow = 0;
	public Object[] componentData;
	public int[] scaledWidths;
	public int[] scaledHeights;
	String comment;
	public int[] blockCountX;
	public int[] blockCountY;
	public int maxHorizontalSampling;
	public int maxVerticalSampling;

	public JpegEncoder(Image image) throws AWTException {
		this.image = image;

		width = image.getWidth(null);
		height = image.getHeight(null);

		componentData = new Object[componentCount];
		scaledWidths = new int[componentCount];
		scaledHeights = new int[componentCount];
		blockCountX = new int[componentCount];
		blockCountY = new int[componentCount];

		comment = "JPEG Encoder Copyright 1998, Jordan Sample and Sample Works.  ";

		loadPixels();
	}

	private void loadPixels() throws AWTException {
		int[] data = new int[width * height];
		PixelGrabber pixelGrabber = new PixelGrabber(image.getSource(), 0, 0, width, height, data, 0, width);

		int componentWidth;
		int componentHeight;

		maxHorizontalSampling = 1;
		maxVerticalSampling = 1;

		for (int i = 0; i < componentCount; i++) {
			maxHorizontalSampling = Math.max(maxHorizontalSampling, horizontalSamplingFactors[i]);
			maxVerticalSampling = Math.max(maxVerticalSampling, verticalSamplingFactors[i]);
		}

		for (int i = 0; i < componentCount; i++) {

			if (width % blockSize != 0) {
				componentWidth = ((int) Math.ceil((double) width / blockSize)) * blockSize;
			} else {
				componentWidth = width;
			}
			// Example: width 100 rounds up to 104, so with all factors 1 the width is 104/1*1 =
			// 104, which differs from 100, so paddedX is set and blockCountX is 13.
			scaledWidths[i] = componentWidth / maxHorizontalSampling * horizontalSamplingFactors[i];
			if (scaledWidths[i] != width / maxHorizontalSampling * horizontalSamplingFactors[i]) {
				paddedX[i] = true;
			}
			blockCountX[i] = (int) Math.ceil((double) scaledWidths[i] / blockSize);

			if (height % blockSize != 0) {
				componentHeight = ((int) Math.ceil((double) height / blockSize)) * blockSize;
			} else {
				componentHeight = height;
			}
			scaledHeights[i] = componentHeight / maxVerticalSampling * verticalSamplingFactors[i];
			if (scaledHeights[i] != height / maxVerticalSampling * verticalSamplingFactors[i]) {
				paddedY[i] = true;
			}
			blockCountY[i] = (int) Math.ceil((double) scaledHeights[i] / blockSize);
		}

		try {
			// grabPixels returns false when grabbing is aborted or fails; the status flags go into
			// the message.
			if (pixelGrabber.grabPixels() != true) {
				throw new AWTException("Grabber returned false: " + pixelGrabber.status());
			}
		} catch (InterruptedException e) {
			// Restores the interrupt flag before converting the interruption into an AWTException.
			Thread.currentThread().interrupt();
			throw new AWTException("Interrupted while grabbing pixels");
		}
		;

		float r, g, b;
		float[][] yComponent = new float[scaledHeights[0]][scaledWidths[0]];
		float[][] cbComponent = new float[scaledHeights[0]][scaledWidths[0]];
		float[][] crComponent = new float[scaledHeights[0]][scaledWidths[0]];
		float[][] cbComponentSampled = new float[scaledHeights[1]][scaledWidths[1]];
		float[][] crComponentSampled = new float[scaledHeights[2]][scaledWidths[2]];

		// index walks data row by row because the grabber's scan size equals width; cells beyond
		// width and height in the padded planes stay 0.
		for (int y = 0, x = 0, index = 0; y < height; y++) {
			for (x = 0; x < width; x++, index++) {
				r = ((data[index] >> 16) & 0xFF);
				g = ((data[index] >> 8) & 0xFF);
				b = (data[index] & 0xFF);
				// Alpha in the top byte is ignored; Cb and Cr are offset by 128 so mid-grey maps
				// to 128.
				yComponent[y][x] = (float) ((.299) * r + (.587) * g + (.114) * b);
				cbComponent[y][x] = 128 + (float) ((-.16874) * r + (-.33126) * g + (.5) * b);
				crComponent[y][x] = 128 + (float) ((.5) * r + (-.41869) * g + (-.08131) * b);
			}
		}

		componentData[0] = yComponent;
		componentData[1] = cbComponent;
		componentData[2] = crComponent;
	}

	// perform down-sampling by box-filtering
	float[][] downsample(float[][] data, int component) {
		int xin = 0;
		int yin = 0;

		float[][] output = new float[scaledHeights[component]][scaledWidths[component]];

		int outputWidth = scaledWidths[component];
		int outputHeight = scaledHeights[component];

		for (int y = 0; y < outputHeight; y++) {
			// Alternate the delta so we don't always take the low or high pixel.
			int delta = 1;
			for (int x = 0; x < outputWidth; x++) {
				// Each output value reads (yin, xin), (yin, xin+1), (yin+1, xin) and (yin+1,
				// xin+1); the post-increments leave yin unchanged and xin advanced by 2, so the
				// input must have twice the output's rows and columns.
				output[y][x] = (data[yin][xin++] + data[yin++][xin--] + data[yin][xin++] + data[yin--][xin++] + delta)
						/ 4F;
				delta ^= 3; // Switch between 1 and 2.
			}

			// two pixel delta on y since we do two rows at a time
			yin += 2;

			// Reset input index to beginning of row
			xin = 0;

		}

		return output;

	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		// Appends rather than replaces, so the default text set in the constructor stays at the
		// front.
		this.comment = this.comment.concat(comment);
	}

}
