/*
 * Estimates how many bytes an image attachment will take after downscaling to a chosen scale size,
 * and which sample factor gives that size. It runs on the FILE_IO executor and first reads only
 * the image bounds. It then picks an inSampleSize from the longer side. If that factor exceeds 1,
 * it decodes a subsampled bitmap and measures its JPEG encoding at quality 100. The smaller of
 * that measured size and the file size is reported, and every fallback reports the file size with
 * factor 1.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.support.annotation.NonNull;

import java.io.IOException;
import java.io.InputStream;

import ru.pelraro.mailbox.cmd.resize.ImageResizeUtils;
import ru.pelraro.mailbox.content.MailAttacheEntry;
import ru.pelraro.utils.ImageUtils;

public class CalcImageAttachSizeCommand extends Command<CalcImageAttachSizeCommand.CalcImageAttachSizeParams, CalcImageAttachSizeCommand.ImageAttachSizeResult> {

	private final Context context;

	public CalcImageAttachSizeCommand(Context context, CalcImageAttachSizeParams params) {
		super(params);
		this.context = context;
	}

	@Override
	@NonNull
	protected CommandExecutor selectCodeExecutor(CommandExecutors executors) {
		return executors.getSingleCommandExecutor("FILE_IO");
	}

	@Override
	protected Object onExecute(CommandExecutors executors) {
		return calculateAttachSize(executors);
	}

	protected ImageAttachSizeResult calculateAttachSize(CommandExecutors executors) {
		final CalcImageAttachSizeParams params = getParams();
		// Kept as a double so it can be compared directly with the counted compressed size.
		final double fileSize = params.attachment.getFileSizeInBytes();

		// ACTUAL means no scaling, so no stream is opened at all.
		if (params.scaleSize == CalcImageAttachSizes.ScaleSize.ACTUAL) {
			return new ImageAttachSizeResult(fileSize, 1);
		}

		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		try {
			// The stream is opened twice because the bounds-only pass consumes it, and the real
			// decode needs a fresh stream.
			try (InputStream boundsStream = params.attachment.getInputStreamBlocking(context)) {
				BitmapFactory.decodeStream(boundsStream, new Rect(), o);
			}

			// The longer side decides the factor, so a 3000x2000 image and a 2000x3000 image get
			// the same sample size.
			o.inSampleSize = ImageResizeUtils.calculateInSampleSize(Math.max(o.outHeight, o.outWidth), params.scaleSize.getSize());
			o.inJustDecodeBounds = false;
			// A factor of 1 means no reduction, so decoding and recompressing would change
			// nothing.
			if (o.inSampleSize == 1) {
				return new ImageAttachSizeResult(fileSize, o.inSampleSize);
			}

			final Bitmap bitmap;
			try (InputStream imageStream = params.attachment.getInputStreamBlocking(context)) {
				bitmap = BitmapFactory.decodeStream(imageStream, new Rect(), o);
			}
			// BitmapFactory returns null when the data cannot be decoded, and then the file size
			// is reported.
			if (bitmap == null) {
				return new ImageAttachSizeResult(fileSize, 1);
			}
			final double compressedSize = compressedSize(bitmap);

			// A recompressed image can come out larger than the file. In that case the file size
			// with factor 1 is reported, so the result never exceeds the attachment size.
			if (compressedSize < fileSize) {
				return new ImageAttachSizeResult(compressedSize, o.inSampleSize);
			}
		} catch (IOException e) {
			return new ImageAttachSizeResult(fileSize, 1);
		}

		return new ImageAttachSizeResult(fileSize, 1);
	}

	private double compressedSize(@NonNull Bitmap bitmap) {
		ImageUtils.CountingOutputStream outputStream = new ImageUtils.CountingOutputStream();
		// Writes into a counting stream so only the encoded length is kept. The bitmap is recycled
		// straight after, so the caller must not use it again.
		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
		bitmap.recycle();
		return outputStream.getSize();
	}

	public static class CalcImageAttachSizeParams {
		private final MailAttacheEntry attachment;
		private final CalcImageAttachSizes.ScaleSize scaleSize;

		public CalcImageAttachSizeParams(MailAttacheEntry attachment, CalcImageAttachSizes.ScaleSize scaleSize) {
			this.attachment = attachment;
			this.scaleSize = scaleSize;
		}


		public CalcImageAttachSizes.ScaleSize getScaleSize() {
			return scaleSize;
		}

		public MailAttacheEntry getAttachment() {
			return attachment;
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) {
				return true;
			}
			if (!(o instanceof CalcImageAttachSizeParams)) {
				return false;
			}

			CalcImageAttachSizeParams that = (CalcImageAttachSizeParams) o;

			// Both equals and hashCode dereference attachment and scaleSize, so params must be
			// built with non-null values.
			if (!attachment.equals(that.attachment)) {
				return false;
			}
			return scaleSize == that.scaleSize;

		}

		@Override
		public int hashCode() {
			int result = attachment.hashCode();
			result = 31 * result + scaleSize.hashCode();
			return result;
		}
	}

	public static class ImageAttachSizeResult {
		private final double size;
		private final int sampleSize;

		public ImageAttachSizeResult(double size, int sampleSize) {
			this.size = size;
			this.sampleSize = sampleSize;
		}

		double getSize() {
			return size;
		}

		public int getSampleSize() {
			return sampleSize;
		}
	}
}
