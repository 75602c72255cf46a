/*
 * Builds an about screen. Once its layout is inflated, it wires two buttons and two cards to one
 * shared click handler, and fills a text view with the installed version read from the package
 * manager. Views are fetched through an id-keyed cache that is emptied in onDestroyView. Clicks
 * open an imprint dialog, a link in a viewing app, or an email chooser whose subject carries the
 * app version.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;

import java.util.HashMap;

public final class AboutAppFragment extends Fragment implements View.OnClickListener {

	/**
	 * Maps each view id to the view found for it. It is created lazily on the first lookup.
	 */
	public HashMap _$_findViewCache;

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		// Cached views belong to the hierarchy just destroyed. Without clearing, a recreated view
		// would get its listeners and text applied to those stale views.
		this.clearViewCache();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		return inflater.inflate(com.obteren.bluehour.R.layout.fragment_about_app, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		((ImageButton)this._$_findCachedViewById(ResourceIds.btnGooglePlay)).setOnClickListener(this);
		((ImageButton)this._$_findCachedViewById(ResourceIds.btnImpressum)).setOnClickListener(this);
		((CardView)this._$_findCachedViewById(ResourceIds.contactEmail)).setOnClickListener(this);
		((CardView)this._$_findCachedViewById(ResourceIds.contactTwitter)).setOnClickListener(this);

		// Only the package lookup can throw. On NameNotFoundException, setText is skipped and the
		// view keeps its layout text.
		try {
			TextView versionView = (TextView)this._$_findCachedViewById(ResourceIds.tvAppVersion);
			StringBuilder builder = new StringBuilder().append("(")
					.append(this.getResources().getString(com.obteren.bluehour.R.string.AboutApp_Version)).append(" ");
			Activity activity = this.getActivity();
			String versionName = null;
			if(activity != null) {
				PackageManager packageManager = activity.getPackageManager();
				if(packageManager != null) {
					Activity currentActivity = this.getActivity();
					PackageInfo packageInfo = packageManager.getPackageInfo(currentActivity != null?currentActivity.getPackageName():null, 0);
					if(packageInfo != null) {
						versionName = packageInfo.versionName;
					}
				}
			}

			// With version "1.2", this gives "(" plus the version label plus " 1.2)". If no
			// activity is attached, versionName stays null and StringBuilder appends the text
			// "null".
			versionView.setText(builder.append(versionName).append(")").toString());
		} catch (PackageManager.NameNotFoundException e) {
			// version text is left unchanged
		}

	}

	/** Looks a view up in the fragment's layout and caches it by id. */
	public View _$_findCachedViewById(int viewId) {
		if(this._$_findViewCache == null) {
			this._$_findViewCache = new HashMap<>();
		}

		// A null entry triggers a fresh search on every call. This covers both an id never looked
		// up and an id stored because findViewById found nothing.
		View cachedView = (View)this._$_findViewCache.get(viewId);
		if(cachedView == null) {
			View rootView = this.getView();
			// Before onCreateView returns, or after the view is destroyed, there is no root view,
			// so null is returned and nothing is cached.
			if(rootView == null) {
				return null;
			}

			cachedView = rootView.findViewById(viewId);
			this._$_findViewCache.put(viewId, cachedView);
		}

		return cachedView;
	}

	public void clearViewCache() {
		HashMap cache = this._$_findViewCache;
		if(cache != null) {
			cache.clear();
		}

	}

	@Override
	public void onClick(View view) {
		String versionName = null;
		Integer viewId;
		if(view != null) {
			viewId = view.getId();
		} else {
			viewId = null;
		}

		Intent intent;
		// Ids are tested in this order: email card, second card, store button, imprint button. A
		// null view or any other id ends at the return below without starting an activity.
		if(viewId == null || viewId.intValue() != com.obteren.bluehour.R.id.contactEmail) {
			String url;
			if(viewId == null || viewId.intValue() != com.obteren.bluehour.R.id.contactTwitter) {
				if(viewId == null || viewId.intValue() != com.obteren.bluehour.R.id.btnGooglePlay) {
					if(viewId == null || viewId.intValue() != com.obteren.bluehour.R.id.btnImpressum) {
						return;
					}

					// The dialog is cancelable and shows fixed postal text under the imprint title
					// string.
					AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
					builder.setCancelable(true);
					builder.setTitle(this.getResources().getString(com.obteren.bluehour.R.string.AboutApp_Contact_Imprint));
					builder.setMessage("Alex Example\nExample Street 1\n00000 Exampletown\nGermany");
					builder.create().show();
					return;
				}

				intent = new Intent("android.intent.action.VIEW");
				url = "https://app.example/play";
			} else {
				intent = new Intent("android.intent.action.VIEW");
				url = "https://app.example/twitter";
			}

			// Both link branches share this step, and the system picks an app able to view the
			// URL.
			intent.setData(Uri.parse(url));
		} else {
			Intent mailIntent = new Intent("android.intent.action.SEND");
			mailIntent.setType("plain/text");
			mailIntent.putExtra("android.intent.extra.EMAIL", new String[]{"feedback@example.com"});
			// This stays empty if the lookup throws, so the subject is then just the app name.
			String versionSuffix = "";

			try {
				StringBuilder builder = new StringBuilder().append("").append(" v");
				Activity activity = this.getActivity();
				if(activity != null) {
					PackageManager packageManager = activity.getPackageManager();
					if(packageManager != null) {
						Activity currentActivity = this.getActivity();
						PackageInfo packageInfo = packageManager.getPackageInfo(currentActivity != null?currentActivity.getPackageName():null, 0);
						if(packageInfo != null) {
							versionName = packageInfo.versionName;
						}
					}
				}

				// For example, version "1.2" gives " v1.2", so the subject becomes the app name
				// followed by " v1.2".
				versionSuffix = builder.append(versionName).toString();
			} catch (PackageManager.NameNotFoundException e) {
				// subject is sent without a version
			}

			mailIntent.putExtra("android.intent.extra.SUBJECT", this.getString(com.obteren.bluehour.R.string.app_name) + versionSuffix);
			// Wrapping the intent in a chooser titled "E-Mail" lets the user pick the sending app
			// each time.
			intent = Intent.createChooser(mailIntent, "E-Mail");
		}

		// Only the email and link branches reach this line, because the imprint branch and
		// unmatched ids return earlier.
		this.startActivity(intent);
	}
}
