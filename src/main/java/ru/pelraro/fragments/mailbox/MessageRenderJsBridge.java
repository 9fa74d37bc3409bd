/*
 * Links message HTML in a WebView to native code. appendScripts injects script tags after the
 * head. The page then calls this object's annotated methods under JS_CLASS_NAME, and each call is
 * posted to the main thread and handed to an ItemSelectionListener. The computed height goes to
 * onItemSelected and the loaded height to onItemDeselected. Both heights are the document's
 * offsetHeight times devicePixelRatio: 500 CSS pixels at ratio 2 reports 1000.
 */
package ru.pelraro.fragments.mailbox;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;

import java.io.IOException;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;
import ru.pelraro.utils.AssetUtils;

@LogConfig(logLevel = Level.V, logTag = "MessageRenderJsBridge")
public class MessageRenderJsBridge {

	public static final String JS_CLASS_NAME = "MessageRenderJsBridge";
	/**
	 * A function expression in parentheses, so it can be passed directly as the DOMContentLoaded
	 * listener.
	 */
	public static final String ON_HEIGHT_COMPUTED_CALLBACK = "(function() { return " + JS_CLASS_NAME
			+ ".messageHeightComputed(document.documentElement.offsetHeight* window.devicePixelRatio);})";
	/**
	 * Declares a global function named contentLoaded for page scripts to call.
	 */
	public static final String ON_LOADED_CALLBACK = "function contentLoaded() {" + JS_CLASS_NAME + ".messageLoaded"
			+ "(document.documentElement.offsetHeight*window.devicePixelRatio);}";


	/**
	 * The height callback is bound to DOMContentLoaded. contentLoaded is defined here; the
	 * renderer script (assets) calls it once the page has loaded.
	 */
	public static final String ADD_LISTENERS_SCRIPT = "window.addEventListener('DOMContentLoaded', "
			+ ON_HEIGHT_COMPUTED_CALLBACK + ");"
			+ " ";

	private static final Log LOG = Log.getLog(MessageRenderJsBridge.class);

	private final Handler mUiHandler = new Handler(Looper.getMainLooper());
	private static final String JS_PURIFY = "purify.min.js";
	private static final String JS_RENDERER_FILE_NAME = "renderer_compressed.js";

	private final ItemSelectionListener mRenderStatusListener;

	public MessageRenderJsBridge(ItemSelectionListener renderStatusListener) {
		this.mRenderStatusListener = renderStatusListener;
	}

	@JavascriptInterface
	public void messageHeightComputed(final int height) {
		LOG.d("onMessageHeightComputed. height=" + height);
		// JavascriptInterface methods run on a WebView background thread, so the listener is
		// reached through the main-looper handler.
		mUiHandler.post(new Runnable() {
							@Override
							public void run() {
								mRenderStatusListener.onItemSelected(height);
							}
						});
	}

	@JavascriptInterface
	public void messageLoaded(final int height) {
		mUiHandler.post(new Runnable() {
			@Override
			public void run() {
				mRenderStatusListener.onItemDeselected(height);
			}
		});
	}

	public static String appendScripts(Context context, String body) {
		// String.replace changes every "</head>", and a body without one gets no scripts at all.
		String resultedBody = body.replace("</head>", "</head><script>" + MessageRenderJsBridge.ADD_LISTENERS_SCRIPT
				+ MessageRenderJsBridge.ON_LOADED_CALLBACK + "</script> ");
		try {
			// This insert also goes right after "</head>", so the order becomes renderer, purify,
			// then the listener script inserted above.
			resultedBody = resultedBody.replace("</head>", "</head><script type=\"text/javascript\">"
					+ AssetUtils.readAsString(context, JS_RENDERER_FILE_NAME) + "</script>"
					+ "<script type=\"text/javascript\">"
					+ AssetUtils.readAsString(context, JS_PURIFY) + "</script>" );
		} catch (IOException e) {
			// On a read failure, the body keeps the listener scripts but has neither asset script.
			LOG.e("Cannot load renderer script!", e);
		}
		return resultedBody;
	}
}
