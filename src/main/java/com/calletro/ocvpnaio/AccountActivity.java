/*
 * Runs the account screen: it shows login state, points, VIP expiry and bonus code, and opens
 * dialogs to log in, register, reset or change the password and exchange points. Requests go
 * through AioAuthService, and response callbacks post their UI work to the main looper. Shared
 * state lives in static AioApplication fields (login, userName, points, expireMs, bonusCode,
 * userType), and the activity registers itself as AioApplication.accountActivity between onCreate
 * and onDestroy. Intent extras decide what happens after startup and after a successful login:
 * showing the login dialog, connecting or buying.
 */
package com.calletro.ocvpnaio;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.calletro.ocvpnaio.AioJsonResponseHandler.OnSuccessListener;
import com.calletro.ocvpnaio.PaypalSupport.PaypalPayment;
import com.calletro.ocvpnaio.PermissionUtils.CommonCallback;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountActivity extends Activity {
	/**
	 * Read only by presence (hasExtra) in successLogin; when set, a successful login calls connect
	 * on AioApplication.aioActivity.
	 */
	public static final String AUTO_CONNECT_AFTER_LOGIN = "autoConnect";
	/**
	 * Read only by presence in onCreate: the login dialog opens when a user name is stored,
	 * otherwise the register dialog.
	 */
	public static String AUTO_SHOW_LOGIN = "autoShowLogin";
	/**
	 * Checked in successLogin only when AUTO_CONNECT_AFTER_LOGIN is absent; it then opens the
	 * purchase screen.
	 */
	public static String AUTO_BUY_AFTER_LOGIN = "autoBuy";
	private static final String TAG = "Account";
	Typeface typeface;
	AioApplication application;
	/**
	 * Built on first use in exchangePts() and reused afterwards, so its plan list and enabled
	 * states are the ones computed when it was first created.
	 */
	AlertDialog exchangeDialog;

	/**
	 * Adds one radio button per AioData.exchangeConfigs entry, labelled with its points cost and
	 * VIP days. A plan is disabled when the user has fewer points than it costs: with 50 points, a
	 * 100-point plan is greyed out. The tag holds exchangeType, which exchangePts(DialogInterface)
	 * reads back.
	 */
	private void buildPlans(RadioGroup planGroup) {
		for (TapjoyExchangeConfig cfg : AioData.exchangeConfigs) {
			RadioButton plan = new RadioButton(planGroup.getContext());
			plan.setTypeface(getAioApplication().getTf());
			plan.setText(String.format(getString(R.string.exchange_info),
					cfg.points, cfg.vipDays));
			if (AioApplication.points < cfg.points) {
				plan.setEnabled(false);
			}
			plan.setTag(cfg.exchangeType);
			planGroup.addView(plan);
		}
	}

	/**
	 * Inflates the shared account form used by the login, register, reset and edit dialogs, with
	 * no parent and the app typeface applied. Callers hide the fields they don't need, so every
	 * call returns a fresh view.
	 */
	private View getTypeFacedRegisterView() {
		LinearLayout registerView = (LinearLayout) getLayoutInflater().inflate(
				R.layout.dialog_account_register, null);
		((EditText) registerView.findViewById(R.id.accountNameValue))
				.setTypeface(getAioApplication().getTf());
		((EditText) registerView.findViewById(R.id.passwordValue))
				.setTypeface(getAioApplication().getTf());
		((EditText) registerView.findViewById(R.id.passwordConfirmValue))
				.setTypeface(getAioApplication().getTf());

		((TextView) registerView.findViewById(R.id.pwdResetLink))
				.setTypeface(getAioApplication().getTf());
		return registerView;
	}

	/**
	 * Wires the screen's buttons once after setContentView. The buy and get-points buttons are
	 * hidden when the application reports no payment or no free points.
	 */
	private void init() {
		final Button logoutBtn = (Button) findViewById(R.id.logoutButton);
		final Button loginBtn = (Button) findViewById(R.id.loginButton);
		final Button registerBtn = (Button) findViewById(R.id.registerButton);

		registerBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				register();
			}
		});

		loginBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				login();
			}
		});

		logoutBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				logout();
			}
		});

		final Button buyBtn = (Button) findViewById(R.id.buyButton);
		buyBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				startBuyAct();

			}

		});
		if (application.isNoPayment()) {
			buyBtn.setVisibility(View.GONE);
		}

		final Button getptsBtn = (Button) findViewById(R.id.getPtsButton);
		getptsBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				OffersUtils.showOffers(AccountActivity.this);
			}
		});
		if (application.isNoFreePoints()) {
			getptsBtn.setVisibility(View.GONE);
		}

		((ImageButton) findViewById(R.id.changePwdBtn))
				.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						editAccount();
					}
				});

		Button exchangeBtn = (Button) findViewById(R.id.exchangePtsBtn);
		exchangeBtn.setTypeface(getAioApplication().getTf());
		exchangeBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				exchangePts();
			}

		});

		Button copyBonusCodeBtn = (Button) findViewById(R.id.copyBonusCodeBtn);
		copyBonusCodeBtn.setTypeface(getAioApplication().getTf());
		copyBonusCodeBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				BonusCodeUtils.copyToClipboard(AccountActivity.this,
						AioApplication.bonusCode);
			}

		});

		Button bonusCodeInfoBtn = (Button) findViewById(R.id.bonusCodeInfoBtn);
		bonusCodeInfoBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				BonusCodeUtils.buildInfoDialog(AccountActivity.this).show();
			}
		});
	}

	/**
	 * Shows or hides the account views depending on whether the user is
	 * logged in.
	 */
	private void initAccountState() {
		boolean isLogin = AioApplication.login;

		View accountNameWrap = findViewById(R.id.accountNameWrap);
		View expireWrap = findViewById(R.id.expireWrap);
		View bonusCodeWrap = findViewById(R.id.bonusCodeWrap);

		if (isLogin) {
			show(accountNameWrap);
			show(expireWrap);
			show(bonusCodeWrap);
		} else {
			gone(accountNameWrap);
			gone(expireWrap);
			gone(bonusCodeWrap);
		}

		Button logoutBtn = (Button) findViewById(R.id.logoutButton);
		Button loginBtn = (Button) findViewById(R.id.loginButton);
		Button registerBtn = (Button) findViewById(R.id.registerButton);

		TextView userNameTV = (TextView) findViewById(R.id.accountName);
		userNameTV.setTypeface(getAioApplication().getTf());
		TextView accountLabel = (TextView) findViewById(R.id.accountLabel);
		accountLabel.setTypeface(getAioApplication().getTf());
		String userName = AioApplication.userName;

		// The same login flag also swaps the logout button for the login/register pair. The user
		// name is written only when logged in; otherwise accountNameWrap is hidden, so any old
		// text stays out of view.
		if (!isLogin) {
			logoutBtn.setVisibility(View.GONE);
			registerBtn.setVisibility(View.VISIBLE);
			loginBtn.setVisibility(View.VISIBLE);
			accountLabel.setText(R.string.account_not_login);
		} else {
			logoutBtn.setVisibility(View.VISIBLE);
			registerBtn.setVisibility(View.GONE);
			loginBtn.setVisibility(View.GONE);
			userNameTV.setText(userName);
			accountLabel.setText(R.string.account);
		}

		// Expiry and budget views depend on the same login flag, so they are refreshed with the
		// rest of the state.
		setExpireState();
	}

	/**
	 * Reuses the account form with both password fields hidden and the reset description shown,
	 * prefilled with the stored user name. OK closes the dialog and passes the typed text to
	 * sendPwdReset as the address.
	 */
	private void resetPwd() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.pwd_reset_title));
		builder.setCancelable(true);
		final View pwdReset = getTypeFacedRegisterView();
		gone(pwdReset.findViewById(R.id.passwordValue));
		gone(pwdReset.findViewById(R.id.passwordConfirmValue));
		TextView pwdResetLabel = ((TextView) pwdReset
				.findViewById(R.id.pwdResetLink));
		pwdResetLabel.setText(R.string.pwd_reset_desc);
		show(pwdResetLabel);

		builder.setView(pwdReset);
		final EditText accountNameValue = (EditText) pwdReset
				.findViewById(R.id.accountNameValue);
		String accountName = AioApplication.userName;
		if (accountName != null) {
			accountNameValue.setText(accountName);
		}
		builder.setNegativeButton(android.R.string.cancel,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface arg0, int arg1) {

					}
				});

		builder.setPositiveButton(android.R.string.ok,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
						sendPwdReset(accountNameValue.getText().toString());
					}
				});

		AlertDialog alert = builder.create();
		alert.show();

	}

	private void sendPwdReset(String email) {
		// When checkLastPwdReset returns false, only a toast is shown and no request is sent.
		if (!AioApplication.i.checkLastPwdReset()) {
			toast(R.string.try_pwd_reset);
			return;
		}
		AioAuthService.sendPwdReset(email, this);
	}

	/**
	 * Shows the account form without the name field; OK hands the dialog to
	 * editAccount(DialogInterface), which reads both password fields from it.
	 */
	public void editAccount() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.edit_account));
		builder.setCancelable(true);
		final View register = getTypeFacedRegisterView();
		gone(register.findViewById(R.id.accountNameValue));

		builder.setView(register);

		builder.setNegativeButton(android.R.string.cancel,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface arg0, int arg1) {

					}
				});

		builder.setPositiveButton(android.R.string.ok,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						editAccount(dialog);

					}
				});

		AlertDialog alert = builder.create();
		alert.show();

	}

	/**
	 * The dialog is created lazily here; later calls just show the same instance, including any
	 * plan selection and coupon text left in it.
	 */
	public void exchangePts() {
		if (exchangeDialog == null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getString(R.string.points_exchange));
			builder.setCancelable(true);
			View exchangeView = getLayoutInflater().inflate(
					R.layout.dialog_exchange_points, null);
			final RadioGroup planGroup = (RadioGroup) exchangeView
					.findViewById(R.id.exchangePlanGroup);

			EditText couponCodeEdit = (EditText) exchangeView
					.findViewById(R.id.couponCodeExchange);
			couponCodeEdit.setTypeface(getAioApplication().getTf());
			buildPlans(planGroup);
			builder.setView(exchangeView);

			builder.setNegativeButton(android.R.string.cancel,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface arg0, int arg1) {

						}
					});

			builder.setPositiveButton(android.R.string.ok,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							exchangePts(dialog);

						}
					});
			exchangeDialog = builder.create();
		}
		exchangeDialog.show();
	}

	/**
	 * Shows the account form without the confirm field. The whole "forgot password" text is
	 * underlined through an UnderlineSpan, and tapping it opens the reset dialog over this one.
	 * The positive button sends the credentials through sendLoginRequest.
	 */
	public void login() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.login_title));
		builder.setCancelable(true);
		final View register = getTypeFacedRegisterView();
		gone(register.findViewById(R.id.passwordConfirmValue));
		TextView pwdReset = ((TextView) register
				.findViewById(R.id.pwdResetLink));

		SpannableString pwdResetText = new SpannableString(
				getString(R.string.forget_pwd));
		pwdResetText.setSpan(new UnderlineSpan(), 0, pwdResetText.length(), 0);

		pwdReset.setText(pwdResetText);
		show(pwdReset);
		pwdReset.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				resetPwd();
			}

		});
		builder.setView(register);
		final EditText accountNameValue = (EditText) register
				.findViewById(R.id.accountNameValue);
		String accountName = AioApplication.userName;
		if (accountName != null) {
			accountNameValue.setText(accountName);
		}
		builder.setNegativeButton(android.R.string.cancel,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface arg0, int arg1) {

					}
				});

		builder.setPositiveButton(R.string.login_title,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						sendLoginRequest(dialog);
					}
				});

		AlertDialog alert = builder.create();
		alert.show();

	}

	/**
	 * Clears the session in the application first, then redraws the account views from the now
	 * logged-out state.
	 */
	public void logout() {
		application.logout();
		initAccountState();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "onCreate");
		AioApplication.init(getApplication());
		typeface = getAioApplication().getTf();
		AioApplication.setActivityTitleTf(this, typeface);
		super.onCreate(savedInstanceState);
		sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
		application = getAioApplication();
		setContentView(R.layout.activity_account);
		init();
		initAccountState();
		updatePtsDisplay(AioApplication.points);
		updateBonusDisplay(AioApplication.bonusCode);
		AioApplication.accountActivity = this;
		if (getIntent().hasExtra(AUTO_SHOW_LOGIN)) {
			if (AioApplication.userName != null) {
				login();
			} else {
				register();
			}
		}
		// Every PayPal payment that PaypalSupport reports is re-checked with the server on each
		// creation of the screen.
		for (PaypalPayment pay : PaypalSupport.getPayments()) {
			AioAuthService.checkPaypalPurchase(pay);
		}

	}

	@Override
	protected void onDestroy() {
		// Clears the static reference only if it still points here, so a newer instance that
		// registered itself in the meantime is not dropped.
		if (AioApplication.accountActivity == this) {
			AioApplication.accountActivity = null;
		}
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Points and remote expiry are fetched only once the permission check calls back, and this
		// happens on every resume.
		PermissionUtils.checkPermissions(this, new CommonCallback() {

			@Override
			public void callback() {
				AioAuthService.getPts(AioApplication.i.getAndroidId());
				AioApplication.readRemoteUserExpire();
			}

		});
	}

	/**
	 * The positive button is created with a null listener and then replaced in onShow.
	 * AlertDialog's default button handling would dismiss the dialog on any click; the replacement
	 * keeps it open when validation fails. Validation requires a well-formed email, a non-empty
	 * password and a matching confirmation.
	 */
	public void register() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.register_title));
		builder.setCancelable(true);
		final View register = getTypeFacedRegisterView();
		builder.setView(register);
		builder.setNegativeButton(android.R.string.cancel,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface arg0, int arg1) {

					}
				});

		builder.setPositiveButton(R.string.register_title, null);
		final AlertDialog alertDialog = builder.create();
		alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				Button b = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
				b.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						String accountName = ((EditText) alertDialog
								.findViewById(R.id.accountNameValue)).getText()
								.toString();
						if (!isValidEmail(accountName)) {
							toast(R.string.invalid_email_addr);
							return;
						}
						EditText passwordEdit = (EditText) alertDialog
								.findViewById(R.id.passwordValue);
						EditText passwordConfirmEdit = ((EditText) alertDialog
								.findViewById(R.id.passwordConfirmValue));
						String password = passwordEdit.getText().toString();
						String passwordConfirm = passwordConfirmEdit.getText()
								.toString();
						if (password == null || password.equals("")) {
							toast(R.string.empty_password);
						} else if (!password.equals(passwordConfirm)) {
							toast(R.string.password_enter_not_match);
						} else {
							// sendRegisterRequest reads the fields from alertDialog, so it runs
							// before the dismiss.
							sendRegisterRequest(alertDialog);
							alertDialog.dismiss();
						}
					}
				});
			}
		});
		alertDialog.show();
	}

	/**
	 * Reads the name and password straight from the dialog's fields and sends them with the
	 * register flag. RegisterHandler keeps the plain password so it can be encoded and stored if
	 * the server accepts.
	 */
	protected void registerOrLogin(DialogInterface dialog, boolean register) {
		AlertDialog alert = (AlertDialog) dialog;
		EditText accountNameEdit = (EditText) alert
				.findViewById(R.id.accountNameValue);
		EditText passwordEdit = (EditText) alert
				.findViewById(R.id.passwordValue);
		String accountName = accountNameEdit.getText().toString();
		String password = passwordEdit.getText().toString();
		AioAuthService.registerOrLoginUser(false, accountName, password,
				register, new AioJsonResponseHandler(new RegisterHandler(
						accountName, password, register)));
	}

	/**
	 * Handles the register/login answer on the main looper. On success it stores the session with
	 * the encoded password, checks the bonus code, toasts, marks registration when registering,
	 * and updates expiry from userExpire. A failed result goes to toastError, and a null response
	 * shows the generic error. A missing userExpire throws only after the login state has been
	 * applied; the exception is just logged.
	 */
	class RegisterHandler implements OnSuccessListener {
		String userName;
		String password;
		boolean register;

		public RegisterHandler(String userName, String password,
				boolean register) {
			this.userName = userName;
			this.password = password;
			this.register = register;
		}

		@Override
		public void onSuccess(final JSONObject response) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {

				@Override
				public void run() {
					try {
						if (response != null) {
							Gson gson = new Gson();
							AioResult result = gson.fromJson(
									response.toString(), AioResult.class);
							if (result.isSuccess()) {
								getAccountActivity().successLogin(
										userName, AioAuthService.encode(password));
								getAioApplication().checkBonusCodeResponse(
										result.bonusCode,
										AccountActivity.this, true);
								if (register) {
									getAccountActivity().toast(
											R.string.success_register);
									getAioApplication().registerred();
								} else {
									getAccountActivity().toast(
											R.string.success_login);
								}
								AioApplication.updateExpire(response
										.getLong("userExpire"));
							} else {
								toastError(result.errCode);
							}
						} else {
							toast(R.string.error_occurred);
						}

					} catch (JSONException e) {
						Log.e(TAG, "RegisterHandler error", e);
					}
				}
			});

		}

		final AccountActivity getAccountActivity() {
			return AccountActivity.this;
		}

	}

	/**
	 * Both expiry views are hidden first. The budget view is removed and rebuilt for the current
	 * userType, so repeated calls don't stack copies. The expiry is shown only when logged in and
	 * expireMs is positive: with expireMs 0, the budget shows but the label and value stay hidden.
	 */
	public void setExpireState() {
		TextView expireLbl = (TextView) findViewById(R.id.expireLable);
		expireLbl.setTypeface(getAioApplication().getTf());
		TextView expireVal = (TextView) findViewById(R.id.expireValue);
		LinearLayout accountBudget = (LinearLayout) findViewById(R.id.accountBudget);
		gone(expireVal);
		gone(expireLbl);
		if (!AioApplication.login) {
			gone(accountBudget);
			return;
		}
		accountBudget.removeAllViews();
		accountBudget.addView(BudgetTextView.build(getLayoutInflater(),
				accountBudget, AioApplication.userType));
		show(accountBudget);
		Long expire = AioApplication.expireMs;
		if (expire != null && expire > 0) {
			expireVal.setText(sdf.format(new Date(AioApplication.expireMs))
					.toString());
			show(expireVal);
			show(expireLbl);
		}
	}

	/**
	 * Buying needs a login; otherwise only a hint toast is shown.
	 */
	protected void startBuyAct() {
		if (!AioApplication.login) {
			toast(R.string.buy_login_info);
			return;
		}
		startActivity(new Intent(AccountActivity.this, PayActivity.class));
	}

	/**
	 * Formats expiry timestamps as yyyy-MM-dd HH:mm:ss in the device locale; created in onCreate.
	 */
	SimpleDateFormat sdf;

	/**
	 * Stores the credentials, redraws the views, then runs the follow-up the intent asked for.
	 * Connect takes precedence when both extras are present.
	 */
	public void successLogin(String userName, String password) {
		application.successLogin(userName, password);
		initAccountState();
		if (getIntent().hasExtra(AUTO_CONNECT_AFTER_LOGIN)) {
			AioApplication.aioActivity.connect();
		} else if (getIntent().hasExtra(AUTO_BUY_AFTER_LOGIN)) {
			startBuyAct();
		}
	}

	/**
	 * Maps the server's errCode values to specific messages; any other code falls back to the
	 * generic error.
	 */
	public void toastError(int errCode) {
		if (errCode == 215) {
			toast(R.string.invalid_params);
		} else if (errCode == 211) {
			toast(R.string.user_exist);
		} else if (errCode == 212) {
			toast(R.string.user_not_exist);
		} else if (errCode == 213) {
			toast(R.string.wrong_password);
		} else if (errCode == 214) {
			toast(R.string.wrong_password_provide);
		} else {
			toast(R.string.error_occurred);

		}
	}

	/**
	 * Hidden when logged out or when the code is null or empty; otherwise the code is shown with
	 * the app typeface.
	 */
	public void updateBonusDisplay(String bonusCode) {
		View bonusWrap = findViewById(R.id.bonusCodeWrap);
		if (!AioApplication.login || bonusCode == null || bonusCode.equals("")) {
			gone(bonusWrap);
			return;
		}
		TextView bonusLabel = (TextView) findViewById(R.id.promo_bonus_label);
		bonusLabel.setTypeface(getAioApplication().getTf());
		TextView bonusCodeTV = (TextView) findViewById(R.id.bonusCodeValue);
		bonusCodeTV.setTypeface(getAioApplication().getTf());
		bonusCodeTV.setText(bonusCode);
		show(bonusWrap);
	}

	protected void updatePtsDisplay(int points) {
		TextView ptsNum = (TextView) findViewById(R.id.ptsNumText);
		ptsNum.setText(points + "");
	}

	/**
	 * Both entries are encoded before comparing, so a mismatch is detected on the encoded forms.
	 * On success the application keeps the encoded new password. The Gson parse runs on the
	 * callback thread, while the result handling is posted to the main looper.
	 */
	protected void editAccount(DialogInterface dialog) {
		AlertDialog alert = (AlertDialog) dialog;
		EditText passwordEdit = (EditText) alert
				.findViewById(R.id.passwordValue);
		final String newPassword = AioAuthService.encode(passwordEdit.getText()
				.toString());
		EditText confirmPasswordEdit = (EditText) alert
				.findViewById(R.id.passwordConfirmValue);
		String newPasswordConfirm = confirmPasswordEdit.getText().toString();
		String encodedNewPwdConfirm = AioAuthService.encode(newPasswordConfirm);
		if (!newPassword.equals(encodedNewPwdConfirm)) {
			toast(R.string.password_enter_not_match);
			return;
		}

		AioAuthService.editAccount(newPassword, new AioJsonResponseHandler(
				new OnSuccessListener() {

					@Override
					public void onSuccess(JSONObject response) {
						final AioResult result = new Gson().fromJson(
								response.toString(), AioResult.class);
						new Handler(Looper.getMainLooper())
								.post(new Runnable() {

									@Override
									public void run() {
										if (!result.isSuccess()) {
											toastError(result.errCode);
											return;
										}
										getAioApplication().updatePwd(
												newPassword);
										toast(R.string.account_update_success);
									}

								});

					}

				}));
	}

	/**
	 * Does nothing without a selected plan. The chosen button's tag carries the exchangeType set
	 * in buildPlans, which is sent together with the coupon text.
	 */
	protected void exchangePts(DialogInterface dialog) {
		if (!AioApplication.login) {
			toast(R.string.buy_login_info);
			return;
		}
		AlertDialog alertDialog = (AlertDialog) dialog;
		RadioGroup plans = (RadioGroup) alertDialog
				.findViewById(R.id.exchangePlanGroup);
		int id = plans.getCheckedRadioButtonId();
		if (id == -1) {
			return;
		}
		// The selected id is an id generated for the radio button, not its index: the button's
		// place in the group gives its 1-based position.
		id = plans.indexOfChild(plans.findViewById(id)) + 1;

		RadioButton plan = (RadioButton) plans.getChildAt(id - 1);
		EditText couponEdit = (EditText) alertDialog
				.findViewById(R.id.couponCodeExchange);
		String couponCode = couponEdit.getText().toString();
		exchange((Integer) plan.getTag(), couponCode);
	}

	private void gone(View view) {
		view.setVisibility(View.GONE);
	}

	private boolean isValidEmail(String email) {
		return Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}

	private void show(View view) {
		view.setVisibility(View.VISIBLE);
	}

	/**
	 * Success means the response's res value equals "ok", ignoring case. The expiry and points are
	 * then updated from the response before the bonus checks run. Any other answer shows the
	 * generic error, and a missing field throws a JSONException that is only printed.
	 */
	public void exchange(int exchangeType, String couponCode) {
		AioAuthService.exchangeTapjoy(AioApplication.i.getAndroidId(),
				exchangeType, couponCode, new AioJsonResponseHandler(
						new OnSuccessListener() {

							@Override
							public void onSuccess(JSONObject response) {
								try {
									if (response != null
											&& response.getString("res")
													.equalsIgnoreCase("ok")) {
										AioApplication.updateExpire(response
												.getLong("userExpire"));
										AioApplication.updatePts(response
												.getInt("points"));
										// The answer comes on an HTTP thread; the bonus code dialog needs the main one.
										new Handler(Looper.getMainLooper()).post(new Runnable() {
											@Override
											public void run() {
												getAioApplication().checkBonusCodeResponse(
														response, AccountActivity.this);
											}
										});
										// Called on the callback thread, unlike the bonus code
										// check posted above it.
										UserBonusUtils
												.checkBonus(AccountActivity.this);
									} else {
										toast(R.string.error_occurred);
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}

							}
						}));
	}

	/**
	 * Returns the static instance that AioApplication.init sets up, rather than casting
	 * getApplication().
	 */
	public AioApplication getAioApplication() {
		return AioApplication.i;
	}

	/**
	 * Posts to the main looper itself, so network callbacks on other threads can call it directly.
	 */
	public void toast(final int toastMsgID) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {

			@Override
			public void run() {
				Toast.makeText(AccountActivity.this, toastMsgID,
						Toast.LENGTH_SHORT).show();

			}
		});
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	/**
	 * Login and registration share registerOrLogin; only the register flag differs.
	 */
	protected void sendLoginRequest(DialogInterface dialog) {
		registerOrLogin(dialog, false);
	}

	protected void sendRegisterRequest(DialogInterface dialog) {
		registerOrLogin(dialog, true);
	}

}
