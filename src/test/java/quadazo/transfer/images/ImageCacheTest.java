/*
 * Checks that image loading reads a resource whole when its stream's available() never reports
 * more than one byte. A child class loader defines its own copy of Icon, and its
 * getResourceAsStream returns a 4x3 PNG for every name. An instance of that copy is passed to
 * ImageCache and to AppResources as the component to load for. A width of 4 from each shows the
 * whole image was decoded.
 */
package quadazo.transfer.images;

import static org.junit.Assert.assertEquals;

import java.awt.Canvas;
import java.awt.Component;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.imageio.ImageIO;

import org.junit.Test;

import quadazo.transfer.util.AppResources;

public class ImageCacheTest {

	/**
	 * A plain public Canvas with a public no-argument constructor, so reflection can instantiate
	 * the copy that the child loader defines.
	 */
	public static class Icon extends Canvas {
		private static final long serialVersionUID = 1L;
	}

	/**
	 * An image resource whose stream reports fewer bytes available than it holds, as a jar's
	 * stream may, is read whole, by the upload part's cache and the download part's resources.
	 */
	@Test
	public void readsAllOfAnImageResource() throws Exception {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB), "png", png);
		// Icon's bytecode, read from the class path so the loader can define a second copy of the
		// class.
		byte[] code = ImageCacheTest.class.getResourceAsStream("ImageCacheTest$Icon.class").readAllBytes();
		ClassLoader loader = new ClassLoader(ImageCacheTest.class.getClassLoader()) {
			protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
				// Defining the class here, rather than delegating, makes this loader the class's
				// loader.
				if (name.equals(Icon.class.getName()))
					return defineClass(name, code, 0, code.length);
				return super.loadClass(name, resolve);
			}

			public InputStream getResourceAsStream(String name) {
				return new ByteArrayInputStream(png.toByteArray()) {
					public synchronized int available() {
						// Reports at most one byte available, and 0 once the stream is exhausted.
						return Math.min(1, super.available());
					}
				};
			}
		};
		Component icon = (Component) loader.loadClass(Icon.class.getName()).getDeclaredConstructor().newInstance();
		assertEquals(4, ImageCache.getInstance(new Integer(-8)).loadImage("/icon.png", icon).getWidth(null));
		assertEquals(4, AppResources.getInstance(new Integer(-8)).loadImage("/icon.png", icon).getWidth(null));
	}
}
