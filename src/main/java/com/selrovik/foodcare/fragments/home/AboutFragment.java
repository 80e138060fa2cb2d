/*
 * Fetches an HTML page from the REST service and shows it in a WebView. load runs in the
 * background, calls getPageText, and posts the result to the WebView on the UI thread. getPageText
 * takes page_text from the first element of the JSON array returned by getResponse, which
 * subclasses override to load other pages.
 */
package com.selrovik.foodcare.fragments.home;

import android.view.View;
import android.webkit.WebView;

import com.selrovik.foodcare.R;
import com.selrovik.foodcare.base.RestService;

import net.louislam.android.L;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.json.JSONArray;
import org.json.JSONException;

import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.TypedByteArray;

@EFragment
public class AboutFragment extends MainFragment{

	public static final String TAG = AboutFragment.class.getSimpleName();

	@ViewById(R.id.webViewAbout)
	WebView webViewAbout;

	/**
	 * Skips a new load while an earlier one is still running.
	 */
	boolean isLoading = false;

	@Background
	public void load(){
		if(isLoading == false){
			isLoading = true;
			mMainActivity.showWaiting();
			postToWebView(getPageText());
			mMainActivity.dismissWaiting();
			isLoading = false;

		}
	}

	public Response getResponse(){
		return RestService.getRestService().getAbout(L.getString(getActivity(), "auth_token"));
	}

	public String getPageText(){
		// Stays empty on a network or JSON failure, so the WebView then shows an empty page.
		String pageText = "";
		Response response;
		try {
			response = getResponse();
			String sResponse = new String(((TypedByteArray)response.getBody()).getBytes());
			// Expects an array such as [{"page_text":"<p>Hi</p>"}] and returns "<p>Hi</p>".
			pageText = new JSONArray(sResponse).getJSONObject(0).get("page_text").toString();
		} catch(RetrofitError e){
			mMainActivity.handleTimeoutError(e);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return pageText;
	}

	@UiThread
	public void postToWebView(String data){
		webViewAbout.getSettings().setBuiltInZoomControls(true);
		// Pinch zoom works but the on-screen zoom buttons are hidden.
		webViewAbout.getSettings().setDisplayZoomControls(false);


		webViewAbout.getSettings().setDefaultFontSize((int)getResources().getDimension(R.dimen.frag_about_text_size));
		webViewAbout.loadDataWithBaseURL(null, data, "text/html", "UTF-8", null);
	}

	@Override
	public int getResourceLayoutId() {
		return R.layout.fragment_about;
	}

	@Override
	public void afterViewsCreated(View rootView) {
		load();
	}

}
