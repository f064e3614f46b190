/*
 * Finds dangerous platform permissions that the app declares but has not been granted. It shows a
 * full-screen dialog listing their descriptions, with a button that starts the system request
 * under REQUEST_CODE_PERMISSION_RESULT. checkPermissions runs the callback and returns true when
 * nothing is left to ask. It returns false when a dialog is or might be pending, and true without
 * running the callback when any error occurs. The static asked flag lets the first check ask for
 * every missing permission, while later checks ask only for those the system flags for a
 * rationale. getUUID separately derives a device id string from build properties.
 */
package com.calletro.ocvpnaio;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class PermissionUtils {
	/**
	 * The activity's permission-result handler must compare against this same code to recognise
	 * the reply.
	 */
	public static int REQUEST_CODE_PERMISSION_RESULT = 300;
	private static final String TAG = "PermissionUtils";
	/** Set once the dialog has been shown in this process. */
	static boolean asked;

	public static boolean checkPermissions(Activity activity, final CommonCallback callback) {
		try {
			PackageManager pm = activity.getPackageManager();
			PackageInfo packageInfo = pm.getPackageInfo(activity.getPackageName(),
					PackageManager.GET_PERMISSIONS);

			List<String> toGrantPermissions = new ArrayList<>();
			List<CharSequence> toGrantPermissionsDescs = new ArrayList<>();

			boolean shouldRequest = false;
			for (int i = 0; i < packageInfo.requestedPermissions.length; i++) {
				String permName = packageInfo.requestedPermissions[i];
				PermissionInfo info = null;
				// Permissions outside the android.permission namespace, such as ones defined by
				// the app or a library, are skipped without looking them up.
				if (permName.startsWith("android.permission")) {
					info = pm.getPermissionInfo(permName, PackageManager.GET_META_DATA);
				} else {
					continue;
				}
				if (info != null) {
					// protectionLevel is compared for equality, so a permission whose level also
					// carries extra flag bits does not match here.
					if ((info.protectionLevel == PermissionInfo.PROTECTION_DANGEROUS)) {
						boolean granted = ContextCompat.checkSelfPermission(activity,
								packageInfo.requestedPermissions[i]) == PackageManager.PERMISSION_GRANTED;
						Log.i(TAG, "checkPermissions " + permName + " " + granted + " "
								+ info.protectionLevel);
						// An ungranted permission is collected when it is flagged for a rationale,
						// or when the dialog was not shown yet: a permission never asked has no
						// rationale flag, and neither has one refused for good.
						if (!granted && (!asked || ActivityCompat.shouldShowRequestPermissionRationale(activity, permName))) {
							shouldRequest = true;
							toGrantPermissions.add(permName);
							toGrantPermissionsDescs.add(info.loadDescription(pm));
						}
					}
				}
			}

			// With nothing to ask, the callback runs synchronously before returning true; when a
			// dialog is shown instead, the callback is not run here.
			if (toGrantPermissions.isEmpty()) {
				callback.callback();
				return true;
			}

			if (shouldRequest) {
				// asked is set before the dialog appears, so a later check in this process asks
				// only for rationale-flagged permissions, even if the user closed the dialog
				// without granting anything.
				asked = true;
				DialogFragment dialog = PermissionDialogFragment.create(activity,
						toGrantPermissions, toGrantPermissionsDescs);
				dialog.show(activity.getFragmentManager(), null);
			}
			return false;
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG, "checkPermissions error", e);
			return true;
		}
	}

	/**
	 * The lists are kept in the arguments, so a fragment that the system re-creates has them too.
	 */
	public static class PermissionDialogFragment extends DialogFragment {
		Activity context;
		List<String> toGrantPermissions;
		List<CharSequence> toGrantPermissionsDescs;

		public static PermissionDialogFragment create(Activity context,
				List<String> toGrantPermissions, List<CharSequence> toGrantPermissionsDescs) {
			PermissionDialogFragment f = new PermissionDialogFragment();
			// The fields are filled directly and also copied into the arguments; onCreate then
			// replaces the lists from the arguments and the context with getActivity().
			f.context = context;
			f.toGrantPermissions = toGrantPermissions;
			f.toGrantPermissionsDescs = toGrantPermissionsDescs;
			Bundle args = new Bundle();
			args.putStringArrayList("permissions", new ArrayList<>(toGrantPermissions));
			args.putCharSequenceArrayList("descs", new ArrayList<>(toGrantPermissionsDescs));
			f.setArguments(args);
			return f;
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			context = getActivity();
			toGrantPermissions = getArguments().getStringArrayList("permissions");
			toGrantPermissionsDescs = getArguments().getCharSequenceArrayList("descs");
			setStyle(STYLE_NO_TITLE, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			View v = inflater.inflate(R.layout.dialog_permission_desc, container, false);

			TextView requestDesc = (TextView) v.findViewById(R.id.requestDesc);
			// The app name fills the first format placeholder in request_permission_desc.
			requestDesc.setText(String.format(getString(R.string.request_permission_desc),
					getString(R.string.app_name)));
			LinearLayout permissionDescList = (LinearLayout) v
					.findViewById(R.id.permissionDescList);
			// Adds one line per description, in the same order as the permission list; a null
			// description from loadDescription is shown as " - null".
			for (CharSequence desc : toGrantPermissionsDescs) {
				TextView descView = new TextView(context);
				descView.setText(" - " + desc);
				permissionDescList.addView(descView);
			}
			Button button = (Button) v.findViewById(R.id.buttonGrant);
			button.setOnClickListener(new android.view.View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Requests every listed permission in one call; the result goes to the
					// activity's onRequestPermissionsResult, and the dialog closes right away.
					ActivityCompat.requestPermissions(context, toGrantPermissions.toArray(
							new String[toGrantPermissions.size()]),
							REQUEST_CODE_PERMISSION_RESULT);
					dismiss();
				}
			});
			return v;
		}
	}

	public interface CommonCallback {
		void callback();
	}

	public static String getUUID() {
		// The id is "35" followed by the last digit of the length of each of thirteen build
		// strings; for example, a MODEL of length 12 adds "2". Equal build values therefore give
		// equal strings across installs.
		String m_szDevIDShort = "35" + (Build.BOARD.length() % 10)
				+ (Build.BRAND.length() % 10) + (Build.CPU_ABI.length() % 10)
				+ (Build.DEVICE.length() % 10) + (Build.DISPLAY.length() % 10)
				+ (Build.HOST.length() % 10) + (Build.ID.length() % 10)
				+ (Build.MANUFACTURER.length() % 10) + (Build.MODEL.length() % 10)
				+ (Build.PRODUCT.length() % 10) + (Build.TAGS.length() % 10)
				+ (Build.TYPE.length() % 10) + (Build.USER.length() % 10);

		String serial = null;
		try {
			// getSerial exists from API 26 onward; older versions read the Build.SERIAL field.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				serial = Build.getSerial();
			} else {
				serial = Build.SERIAL;
			}
			// The two int hashes are widened to long for the UUID halves, and a negative hash
			// sign-extends, so a hash of -1 becomes 0xFFFFFFFFFFFFFFFF.
			return new UUID( m_szDevIDShort.hashCode(),serial.hashCode()).toString();
		}
		catch (Exception e) {
			// Used when reading the serial throws, for example a SecurityException from getSerial
			// without phone-state permission, or when serial is null. The fixed text "serial" then
			// stands in, so all such devices with equal build-length digits share one id.
			return new UUID( m_szDevIDShort.hashCode(),"serial".hashCode()).toString();
		}
	}
}
