/*
 * Builds the "more" screen: a version label, a button that opens the redeem introduction page, one
 * that opens UrlActivity on the terms page, and a help button that is hidden when the server's
 * help list is empty. readArguments must run first. It reads the app version name and parses the
 * member's alert tips into a latest version for each entry, paired with the version last stored in
 * preferences. initViews then shows a marker dot beside each entry whose two versions differ.
 * Clicking an entry hides its dot and stores the latest version, so the dot stays off on later
 * visits.
 */
package app.fragments;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.callback.ResponseHandler;
import app.checkout.NumberUtils;
import api.AlleyApi;
import util.AppUtils;
import json.JsonParser;
import com.teltatro.alley.HelpCenterActivity;
import com.teltatro.alley.InstructionPage;
import com.teltatro.alley.R;
import com.teltatro.alley.UrlActivity;
import com.teltatro.alley.data.AccountSpot;
import com.teltatro.alley.data.HelpResponse;

public class MoreFragment extends BaseFragment {

	private TextView versionText;

    private View redeemIntroduceButton; // 禮券兌換介紹
    private View useRuleButton; // 使用規則和服務條款
    private View helpButton; //支援與服務

	private ImageView redeemSpot;
	private ImageView useRuleSpot;

	private String appVersion;

	/**
	 * Null when the alert tips carry no entry for this item. In that case no dot is shown and a
	 * click stores nothing.
	 */
	private VersionInfo redeemVersion = null;
	private VersionInfo useRuleVersion = null;

    /**
     * Pairs the version last stored in preferences with the one announced in the tips. The two
     * differing is what marks an entry as new.
     */
    private class VersionInfo {
    	int storedVersion;
    	int latestVersion;

    	VersionInfo(int stored, int latest) { storedVersion = stored; latestVersion = latest; }
    }

	private View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (v == redeemIntroduceButton) {
				Intent intent = new Intent(activity, InstructionPage.class);
                startActivity(intent);
				redeemSpot.setVisibility(View.GONE);
				// Without a tips entry there is no latest version to record, so only the dot is
				// hidden.
				if (redeemVersion == null) {
					return;
				}
				// Storing latestVersion makes the next readArguments read a stored value equal to
				// the latest, so initViews leaves the dot off. For example, stored 2 and latest 3
				// shows the dot, and after this click both read 3.
				AppUtils.putInt("pref_redeem_introduce_version", redeemVersion.latestVersion, activity);
            } else if (v == useRuleButton) {
				Intent intent = new Intent(activity, UrlActivity.class);
				intent.putExtra("url", "https://static.example/announce/rule.html");
				intent.putExtra("title", getString(R.string.function_terms));
				startActivity(intent);
				useRuleSpot.setVisibility(View.GONE);
				if (useRuleVersion == null) {
					return;
				}
				AppUtils.putInt("pref_use_rule_version", useRuleVersion.latestVersion, activity);
			} else if (v == helpButton) {
				Intent intent = new Intent(activity, HelpCenterActivity.class);
				startActivity(intent);
			}
        }
    };

	private void loadHelpList()
	{
		showLoading();

		ProgressBar progressBar = new ProgressBar(activity, null, android.R.attr.progressBarStyleLarge);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(100, 100);
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		progressBar.setVisibility(View.VISIBLE);
		progressBar.setVisibility(View.GONE);

		// Requests the help list with two empty arguments. On success the help button is hidden
		// when the parsed list is empty and shown otherwise. The loading indicator is hidden on
		// both the success and the error path.
		AlleyApi.getInstance().getHelpList("", "", new ResponseHandler() {

			@Override
			public void onSuccess(String response) {
				HelpResponse res = new JsonParser().parse(response, HelpResponse.class);
				helpButton.setVisibility(res.getList().isEmpty() ? View.GONE : View.VISIBLE);
				hideLoading();
			}

			@Override
			public void onError(String code, String message) {
				super.onError(code, message);
				hideLoading();
			}
		});
	}

	@Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
		// readArguments must come first because initViews reads appVersion and both VersionInfo
		// fields. loadHelpList runs last because its callback touches helpButton.
		readArguments();
        initViews();
        loadHelpList();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.more_fragment_layout, container, false);
        return rootView;
    }

    @Override
    public void initViews() {
        // Views are looked up through the activity rather than rootView, so the inflated layout
        // must already be part of the activity's hierarchy when this runs.
        redeemIntroduceButton = activity.findViewById(R.id.redeem_introduce_button);
        useRuleButton = activity.findViewById(R.id.use_rule_button);
		helpButton = activity.findViewById(R.id.help_button);

        redeemIntroduceButton.setOnClickListener(clickListener);
        useRuleButton.setOnClickListener(clickListener);
		helpButton.setOnClickListener(clickListener);

        versionText = activity.findViewById(R.id.version_text);
        versionText.setText(getString(R.string.text_app_version, appVersion));
		redeemSpot = activity.findViewById(R.id.redeem_spot);
		useRuleSpot = activity.findViewById(R.id.use_rule_spot);

		// A dot is only ever turned on here. When the versions match or no tips entry exists, the
		// dot keeps whatever visibility the layout gives it.
		if (redeemVersion != null && redeemVersion.storedVersion != redeemVersion.latestVersion) {
			redeemSpot.setVisibility(View.VISIBLE);
		}

		if (useRuleVersion != null && useRuleVersion.storedVersion != useRuleVersion.latestVersion) {
			useRuleSpot.setVisibility(View.VISIBLE);
		}
    }

	@Override
	public void readArguments() {
		try {
			appVersion = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		// The tips string is a comma-separated list of name_version pairs, such as "<redeem
		// name>_3,<terms name>_5". Names are compared with localized string resources, and entries
		// without an underscore are skipped.
		AccountSpot accountSpot = activity.getMemberInfo().getAlerts().getMore();
		if (accountSpot != null) {
			String tips = accountSpot.getTips();
			if (!TextUtils.isEmpty(tips)) {
				String[] array = tips.split(",");
				for (String tip : array) {
					// Splits on every underscore, so only the first two pieces count. Text after a
					// second underscore is ignored, and a name that itself contains an underscore
					// never matches.
					String[] moreArray = tip.split("_");
					if (moreArray.length < 2) {
						continue;
					}
					if (moreArray[0].equals(getString(R.string.text_redeem_introduce))) {
						// 禮券兌換介紹
						int latestVersion = NumberUtils.parseIntOrDefault(moreArray[1], 0);
						// Defaulting to latestVersion means a user with nothing stored sees no
						// dot. An unparsable version becomes 0, and a repeated entry overwrites
						// the earlier one.
						int storedVersion = AppUtils.getInt("pref_redeem_introduce_version", latestVersion, activity);
						redeemVersion = new VersionInfo(storedVersion, latestVersion);
					} else if (moreArray[0].equals(getString(R.string.function_terms))) {
						// 使用規則和服務條款
						int latestVersion = NumberUtils.parseIntOrDefault(moreArray[1], 0);
						int storedVersion = AppUtils.getInt("pref_use_rule_version", latestVersion, activity);
						useRuleVersion = new VersionInfo(storedVersion, latestVersion);
					}
				}
			}
		}
    }
}
