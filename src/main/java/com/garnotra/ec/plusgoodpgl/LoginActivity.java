/*
 * Runs a shop app's login screen: it checks the id and password fields, then logs in through a
 * two-step chain of background tasks. SslAuthTask posts the credentials to an SSL endpoint and,
 * when its '|'-separated reply starts with "Y", hands that raw reply to LoginTask. LoginTask sends
 * those fields, the invite id and the device uuid to the shop's login API, and on success opens
 * MainActivity with the returned keys and any direct_link extra. The activity-level progressDialog
 * is opened in onClick before the chain starts and is closed by whichever task ends it. A checkbox
 * reveals an optional friend-invite field, whose confirm button runs CheckRecommendTask to verify
 * the id against the server. Every server message is shown in the same custom dialog layout, sized
 * from the screen width.
 */
package com.garnotra.ec.plusgoodpgl;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.util.Base64;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garnotra.ec.plusgoodpgl.util.AppConfig;
import com.garnotra.ec.plusgoodpgl.util.DeviceUtil;
import com.garnotra.ec.plusgoodpgl.util.HttpClient;
import com.garnotra.ec.plusgoodpgl.util.LoadingDialog;
import com.garnotra.ec.plusgoodpgl.util.PrefStore;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class LoginActivity extends Activity implements OnClickListener,
		OnCheckedChangeListener {

	private EditText idInput;
	private EditText passwordInput;
	private EditText inviteInput;
	private LinearLayout friendInviteLayout;
	/**
	 * Loading dialog for the login chain only: shown in onClick, dismissed by SslAuthTask on
	 * failure or by LoginTask when it finishes. CheckRecommendTask declares its own field with the
	 * same name, so it never touches this one.
	 */
	private LoadingDialog progressDialog;
	private ImageView authButton;
	private ImageView joinButton;
	private ImageView searchButton;
	private ImageView okButton;
	private CheckBox inviteCheck;
	/**
	 * Raw settings value; onCreate hides the invite checkbox only when it is exactly "false".
	 */
	private String inviteEnabled;
	private String inviteId;
	/**
	 * Base64 of the id field, set in onClick just before CheckRecommendTask starts and then read
	 * by that task in doInBackground.
	 */
	private String encodedUserId;
	private LinearLayout rootLayout;
    private ImageView guestButton;
	/**
	 * Holds the result of the most recent validation and is read right after it is set.
	 */
	private boolean hasInputError = false;
	/**
	 * Taken from the launch intent's "direct_link" extra (null when absent) and passed on to
	 * MainActivity after a successful login.
	 */
	private String directLink;

	/**
	 * Returns true when a required field is empty. The id is checked before the password, so at
	 * most one toast appears and focus moves to the first empty field. A field holding only spaces
	 * counts as filled.
	 */
	private boolean checkIdPwNull() {
		if (idInput.getText().toString().isEmpty()) {
			Toast.makeText(this, getString(R.string.inputId_txt),
					Toast.LENGTH_SHORT).show();
			idInput.requestFocus();
			return true;
		} else if (passwordInput.getText().toString().isEmpty()) {
			Toast.makeText(this, getString(R.string.inputPasswd_txt),
					Toast.LENGTH_SHORT).show();
			passwordInput.requestFocus();
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Returns true and focuses the invite field when it is empty. As with the login check, spaces
	 * alone count as input.
	 */
	private boolean checkInviteIdNull() {
		if (inviteInput.getText().toString().isEmpty()) {
			Toast.makeText(this, getString(R.string.inputFriendId_txt),
					Toast.LENGTH_SHORT).show();
			inviteInput.requestFocus();
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Routes every registered button by view id. Only the login and invite-confirm cases validate
	 * input before starting network work.
	 */
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.btn_auth:
			hasInputError = checkIdPwNull();
			if (!hasInputError) {
				// This activity-level dialog is dismissed in LoginTask.onPostExecute, the last
				// step of the chain started here, or in SslAuthTask.onPostExecute when that
				// step fails.
				progressDialog = LoadingDialog.show(this, "", "", true, false,
						null);
                // The task reads the id and password fields itself, so their current text is what
                // gets sent.
                new SslAuthTask(this).execute();
			}
			break;
		case R.id.btn_guest:
			// Opens the shop's mobile page in an external viewer and finishes, so Back does not
			// return to this screen.
			Intent wwwIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(AppConfig.shopUrl+"/m/"));
			startActivity(wwwIntent);
			finish();
			break;
		case R.id.btn_join:
			// Boolean.valueOf is true only for "true", ignoring case. A missing or other value
			// shows the local notice dialog instead of fetching the contract.
			if(Boolean.valueOf(AppConfig.settings.get(AppConfig.KEY_JOIN_CONTRACT))) {

				new JoinContractTask(this).execute();

			} else {

				final Dialog joinDialog = new Dialog(LoginActivity.this);
				// 제목바 삭제 : 이 코드는 커스텀 다이얼로그에 타이틀이 있을 경우 삭제해야함
				joinDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				// 다이얼로그뷰 설정
				joinDialog.setContentView(R.layout.webview_custom_dialog);
				// 다이얼로그의 배경 투명 설정
				joinDialog.getWindow().setBackgroundDrawable(
						new ColorDrawable(Color.TRANSPARENT));
				// 다이얼로그 크기 설정
				WindowManager.LayoutParams params = joinDialog.getWindow()
						.getAttributes();

				WindowManager window = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
				int screenWidth;
				// Display.getSize exists from level 13. Older releases fall back to the
				// deprecated getWidth.
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
					Point size = new Point();
					window.getDefaultDisplay().getSize(size);
					screenWidth = size.x;
				} else {
					screenWidth = window.getDefaultDisplay().getWidth();
				}

				// params is the window's own attribute object, changed in place. For example, a
				// screen 1080 pixels wide gives 864.
				params.width = (int) (screenWidth * 0.8); // 화면의 80% 만큼
				final Button okBtn = joinDialog
						.findViewById(R.id.alimPush_dialog_okBtn);
				okBtn.setText(android.R.string.ok);

				final TextView alimPush_dialog_message = joinDialog
						.findViewById(R.id.alimPush_dialog_message);
				alimPush_dialog_message.setMovementMethod(new ScrollingMovementMethod());
				alimPush_dialog_message
						.setText(getString(R.string.loginDoAlreadyJoin_txt));

				// Message width is 80% of the dialog width: 864 * 0.8 = 691.2, truncated to 691.
				alimPush_dialog_message.setWidth((int) (params.width * 0.8)); // 해당 요소의
																				// 대해
																				// 커스텀

				joinDialog.setCancelable(false);
				// Not cancelable, so Back and outside taps are ignored and only the OK button
				// closes the dialog.
				joinDialog.show();
				// 확인 버튼 클릭 시
				okBtn.setOnClickListener(new OnClickListener() {

					public void onClick(View v) {
						joinDialog.dismiss();
					}
				});
				
			}
			break;
		case R.id.btn_search:
			Intent i = new Intent(this, SearchActivity.class);
			startActivity(i);
			break;
		// Invite confirm button, shown only while the invite checkbox is checked.
		case R.id.btn_ok:
			hasInputError = checkInviteIdNull();

			if (!hasInputError) {
				inviteId = inviteInput.getText().toString();
				// Base64.DEFAULT ends the output with a newline, and that newline is part of the
				// value sent as user_id. getBytes uses the platform default charset.
				encodedUserId = Base64.encodeToString(idInput.getText()
						.toString().getBytes(), Base64.DEFAULT);
				new CheckRecommendTask(this).execute();
			}
		}
	}

	//추천인 검증
	private class CheckRecommendTask extends AsyncTask<Void, Void, Boolean> {
		/**
		 * Verifies the entered friend-invite id against the server and reports the outcome in a
		 * dialog; the login flow does not wait for it.
		 */
		private LoginActivity context;
		private Boolean result = false;
		private Boolean invite = false;
		/**
		 * Evaluated when the task is constructed, on the calling thread. It stays the shown text
		 * when the request or parsing fails.
		 */
		private String msg = getString(R.string.requestFail_txt);
		private LoadingDialog progressDialog;
		
		public CheckRecommendTask(LoginActivity activity) {
			context = activity;
		}


		protected void onPreExecute() {
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
			// Shown before the request and dismissed first thing in onPostExecute, whatever the
			// outcome.
			progressDialog = LoadingDialog.show(context, "", "", true, false, null);
		}

		protected Boolean doInBackground(Void... params) {
			
			HttpClient httpClient = new HttpClient();
			String userId = encodedUserId;
			String apiUrl = AppConfig.shopUrl
					+ "/list/API/powerapp_info.html";
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			// The two branches differ only in admin_id: test mode sends a fixed value, otherwise
			// the configured admin id is sent.
			if (AppConfig.isTestMode) {
				nameValuePairs.add(new BasicNameValuePair("admin_id", "demo"));
				
				nameValuePairs.add(new BasicNameValuePair("type", "check_recommend_id"));
				nameValuePairs.add(new BasicNameValuePair("user_id", userId));
				// The invite id is read again from the field here instead of from the inviteId
				// field set in onClick, and Base64-encoded with the same trailing newline.
				String encodedInviteId = Base64.encodeToString(inviteInput.getText().toString().getBytes(), Base64.DEFAULT);
				nameValuePairs.add(new BasicNameValuePair("invite_id", encodedInviteId));
				nameValuePairs.add(new BasicNameValuePair("uuid", DeviceUtil.getUuid(context)));
			} else {
				nameValuePairs.add(new BasicNameValuePair("admin_id",
						AppConfig.adminId));
				
				nameValuePairs.add(new BasicNameValuePair("type", "check_recommend_id"));
				nameValuePairs.add(new BasicNameValuePair("user_id", userId));
				String encodedInviteId = Base64.encodeToString(inviteInput.getText().toString().getBytes(), Base64.DEFAULT);
				nameValuePairs.add(new BasicNameValuePair("invite_id", encodedInviteId));
				nameValuePairs.add(new BasicNameValuePair("uuid", DeviceUtil.getUuid(context)));
			}
			// result, msg and invite are set only from a response that parsed. A null response or
			// a JSON error leaves them at their defaults: false, the request-failure text, false.
			String apiResult = httpClient.request(apiUrl, 2, nameValuePairs);
			if(apiResult != null ) {
				try {
					JSONObject mainJSON = new JSONObject(apiResult);

					// Fields are assigned in order, so a response that has "result" but lacks
					// "msg" keeps the parsed result and the default failure text, and invite stays
					// false.
					result = Boolean
							.valueOf(mainJSON.getString("result"));
					msg = mainJSON.getString("msg");
					invite = Boolean.valueOf(mainJSON.getString("invite_result"));

				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				
			}
			return result;
			
		}

		/**
		 * Three outcomes, each showing the URL-decoded server message: accepted with an invite,
		 * accepted without one, or failed. Only the first one changes the screen when OK is
		 * pressed.
		 */
		protected void onPostExecute(Boolean result) {

			if (progressDialog != null) {
				progressDialog.dismiss();
			}

			if(result) {
				if(invite) {

					final Dialog alimPushDialog = new Dialog(LoginActivity.this);
					// 제목바 삭제 : 이 코드는 커스텀 다이얼로그에 타이틀이 있을 경우 삭제해야함
					alimPushDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
					// 다이얼로그뷰 설정

					alimPushDialog.setContentView(R.layout.webview_custom_dialog);
					// 다이얼로그의 배경 투명 설정
					alimPushDialog.getWindow().setBackgroundDrawable(
							new ColorDrawable(Color.TRANSPARENT));
					// 다이얼로그 크기 설정
					WindowManager.LayoutParams params = alimPushDialog.getWindow()
							.getAttributes();

					WindowManager window = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
					int screenWidth;
					if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
						Point size = new Point();
						window.getDefaultDisplay().getSize(size);
						screenWidth = size.x;
					} else {
						screenWidth = window.getDefaultDisplay().getWidth();
					}

					params.width = (int) (screenWidth * 0.8); // 화면의 80% 만큼
					final Button okBtn = alimPushDialog
							.findViewById(R.id.alimPush_dialog_okBtn);
					okBtn.setText(android.R.string.ok);

					final TextView alimPush_dialog_message = alimPushDialog
							.findViewById(R.id.alimPush_dialog_message);
					alimPush_dialog_message.setMovementMethod(new ScrollingMovementMethod());
					alimPush_dialog_message
							.setText(URLDecoder.decode(msg));

					alimPush_dialog_message.setWidth((int) (params.width * 0.8)); // 해당 요소의
																					// 대해
																					// 커스텀

					alimPushDialog.setCancelable(false);
					alimPushDialog.show();


					// 확인 버튼 클릭 시
					okBtn.setOnClickListener(new OnClickListener() {

						public void onClick(View v) {
							// Hides the checkbox once the invite is accepted, so it cannot be
							// toggled again. The invite field and its text stay as they are, and
							// LoginTask later sends that text.
							inviteCheck.setVisibility(View.GONE);
							alimPushDialog.dismiss();
						}
					});
				}else {
					final Dialog alimPushDialog = new Dialog(LoginActivity.this);
					// 제목바 삭제 : 이 코드는 커스텀 다이얼로그에 타이틀이 있을 경우 삭제해야함
					alimPushDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
					// 다이얼로그뷰 설정

					alimPushDialog.setContentView(R.layout.webview_custom_dialog);
					// 다이얼로그의 배경 투명 설정
					alimPushDialog.getWindow().setBackgroundDrawable(
							new ColorDrawable(Color.TRANSPARENT));
					// 다이얼로그 크기 설정
					WindowManager.LayoutParams params = alimPushDialog.getWindow()
							.getAttributes();

					WindowManager window = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
					int screenWidth;
					if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
						Point size = new Point();
						window.getDefaultDisplay().getSize(size);
						screenWidth = size.x;
					} else {
						screenWidth = window.getDefaultDisplay().getWidth();
					}

					params.width = (int) (screenWidth * 0.8); // 화면의 80% 만큼
					final Button okBtn = alimPushDialog
							.findViewById(R.id.alimPush_dialog_okBtn);
					okBtn.setText(android.R.string.ok);

					final TextView alimPush_dialog_message = alimPushDialog
							.findViewById(R.id.alimPush_dialog_message);
					alimPush_dialog_message.setMovementMethod(new ScrollingMovementMethod());
					alimPush_dialog_message
							.setText(URLDecoder.decode(msg));

					alimPush_dialog_message.setWidth((int) (params.width * 0.8)); // 해당 요소의
																					// 대해
																					// 커스텀

					alimPushDialog.setCancelable(false);
					alimPushDialog.show();


					// 확인 버튼 클릭 시
					okBtn.setOnClickListener(new OnClickListener() {

						public void onClick(View v) {
							alimPushDialog.dismiss();
						}
					});
				}
				
			}else {
				final Dialog alimPushDialog = new Dialog(LoginActivity.this);
				// 제목바 삭제 : 이 코드는 커스텀 다이얼로그에 타이틀이 있을 경우 삭제해야함
				alimPushDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				// 다이얼로그뷰 설정

				alimPushDialog.setContentView(R.layout.webview_custom_dialog);
				// 다이얼로그의 배경 투명 설정
				alimPushDialog.getWindow().setBackgroundDrawable(
						new ColorDrawable(Color.TRANSPARENT));
				// 다이얼로그 크기 설정
				WindowManager.LayoutParams params = alimPushDialog.getWindow()
						.getAttributes();

				WindowManager window = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
				int screenWidth;
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
					Point size = new Point();
					window.getDefaultDisplay().getSize(size);
					screenWidth = size.x;
				} else {
					screenWidth = window.getDefaultDisplay().getWidth();
				}

				params.width = (int) (screenWidth * 0.8); // 화면의 80% 만큼
				final Button okBtn = alimPushDialog
						.findViewById(R.id.alimPush_dialog_okBtn);
				okBtn.setText(android.R.string.ok);

				final TextView alimPush_dialog_message = alimPushDialog
						.findViewById(R.id.alimPush_dialog_message);
				alimPush_dialog_message.setMovementMethod(new ScrollingMovementMethod());
				alimPush_dialog_message
						.setText(URLDecoder.decode(msg));

				alimPush_dialog_message.setWidth((int) (params.width * 0.8)); // 해당 요소의
																				// 대해
																				// 커스텀

				alimPushDialog.setCancelable(false);
				alimPushDialog.show();


				// 확인 버튼 클릭 시
				okBtn.setOnClickListener(new OnClickListener() {

					public void onClick(View v) {
						alimPushDialog.dismiss();
					}
				});
			}
			
			
		}
	}

	/**
	 * inviteCheck shows the friend-invite field while it is checked, and hides it otherwise.
	 */
	public void onCheckedChanged(CompoundButton btn, boolean isChecked) {
		if (isChecked) {
		    // Resets the layout params each time the field opens; setMargins takes pixels, giving
		    // a 20-pixel bottom gap.
		    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
		            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		    params.setMargins(0, 0, 0, 20);		                  
			friendInviteLayout.setLayoutParams(params);
			friendInviteLayout.setVisibility(View.VISIBLE);
			okButton.setVisibility(View.VISIBLE);
			inviteInput.requestFocus();
		} else {
			friendInviteLayout.setVisibility(View.GONE);
			okButton.setVisibility(View.GONE);
			// Clearing the text means a later login sends an empty invite once the box is
			// unchecked.
			inviteInput.setText("");
		}
	}

	@SuppressLint("WrongViewCast")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Wires the views and listeners. Every click handler and task depends on these fields
		// being set here.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);

		rootLayout = findViewById(R.id.root_layout);

		// An optional image in the app's internal files directory replaces the default background
		// when it exists.
		String path = getFilesDir()+"/intro.png";
		File imageFile = new File(path);

		if(imageFile.exists()) {
			Bitmap bitmap = BitmapFactory.decodeFile(path);
			BitmapDrawable drawable = new BitmapDrawable(bitmap);
			rootLayout.setBackgroundDrawable(drawable);
		}

	

		idInput = findViewById(R.id.edit_id);
		passwordInput = findViewById(R.id.edit_pwd);
		inviteInput = findViewById(R.id.edit_invite);
		friendInviteLayout = findViewById(R.id.friend_value);
		inviteCheck = findViewById(R.id.check01);
		okButton = findViewById(R.id.btn_ok);
		authButton = findViewById(R.id.btn_auth);
		joinButton = findViewById(R.id.btn_join);
		searchButton = findViewById(R.id.btn_search);
        guestButton = findViewById(R.id.btn_guest);

		okButton.setOnClickListener(this);
		authButton.setOnClickListener(this);
		joinButton.setOnClickListener(this);
		searchButton.setOnClickListener(this);
		inviteCheck.setOnCheckedChangeListener(this);
        guestButton.setOnClickListener(this);

		// The invite confirm button starts hidden, and shows with the invite field.
		okButton.setVisibility(View.GONE);
		inviteEnabled = AppConfig.settings.get(AppConfig.KEY_INVITE_ENABLED);

		// Only the exact string "false" hides the checkbox; any other value leaves it visible.
		if (inviteEnabled.equals("false")) {
			inviteCheck.setVisibility(View.GONE);
		}
		// Direct link
		Intent intent = getIntent();
		// Read once at creation and held until a successful login forwards it.
		directLink = intent.getStringExtra("direct_link");
		
	}

	/**
	 * Second step of the login chain. It receives SslAuthTask's raw reply, posts it to the shop
	 * login API, and closes the shared progress dialog when it finishes.
	 */
	private class LoginTask extends AsyncTask<String, Void, Boolean> {
		private LoginActivity context;
		private Boolean loginResult;
		private String command;

		private String secureKey;
		private String memberKey;

		/**
		 * Evaluated at construction. It is the text shown when the request fails or the reply has
		 * no "msg".
		 */
		private String resultMessage = getString(R.string.requestFail_txt);

		public LoginTask(LoginActivity activity) {
			context = activity;
		}

		protected void onPreExecute() {
		}

		/**
		 * loginParams[0] is the full '|'-separated reply from SslAuthTask, which already checked
		 * that it has at least three tokens and starts with "Y".
		 */
		protected Boolean doInBackground(String... loginParams) {
			loginResult = false;
			String loginData = loginParams[0];

			// Tokens are, in order, the status flag, the session key and the member key. Any
			// tokens after the third are ignored.
			StringTokenizer st = new StringTokenizer(loginData, "|");
			String ok = st.nextToken();
			String sessionkey = st.nextToken();
			String mkey = st.nextToken();
			String inviteId = inviteInput.getText().toString();
			String encodedInvite = "";

			try {
				// The invite is URL-encoded as EUC-KR and then Base64-encoded below, so a space
				// becomes "+" before the Base64 step. If encoding fails, an empty string is sent.
				encodedInvite = URLEncoder.encode(inviteId, "euc-kr");
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}
			HttpClient httpClient = new HttpClient();
			// The login host is built from the shop id setting.
			String urlString = "https://" + AppConfig.settings.get(AppConfig.KEY_SHOP_ID)
					+ ".makeshop.co.kr/list/API/powerapp_login.html";
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(); 
			nameValuePairs.add(new BasicNameValuePair("success", ok));
			nameValuePairs.add(new BasicNameValuePair("msecure_key", sessionkey));
			nameValuePairs.add(new BasicNameValuePair("mkey", mkey));
			// Test mode replaces db and url with fixed values; invite_user and uuid are the same
			// in both branches.
			if (AppConfig.isTestMode) {
				nameValuePairs.add(new BasicNameValuePair("db", "demo"));
				nameValuePairs.add(new BasicNameValuePair("url",
						"demo.example"));
				nameValuePairs.add(new BasicNameValuePair("invite_user", Base64.encodeToString(encodedInvite.getBytes(), Base64.DEFAULT)));
				nameValuePairs.add(new BasicNameValuePair("uuid", DeviceUtil.getUuid(context)));
			} else {
				nameValuePairs.add(new BasicNameValuePair("db",
						AppConfig.adminId));
				nameValuePairs.add(new BasicNameValuePair("url", AppConfig.shopDomain));
				nameValuePairs.add(new BasicNameValuePair("invite_user", Base64.encodeToString(encodedInvite.getBytes(), Base64.DEFAULT)));
				nameValuePairs.add(new BasicNameValuePair("uuid", DeviceUtil.getUuid(context)));
			}
			String result = httpClient.request(urlString, 2,
					nameValuePairs);
			if (result != null) {
				try {

					JSONObject mainJSON = new JSONObject(result);
					// loginResult is assigned first, so a success reply missing msecure_key or
					// mkey still returns true, with the keys left null or with only the first one
					// set.
					loginResult = Boolean
							.valueOf(mainJSON.getString("result"));

					if (loginResult) {
						resultMessage = mainJSON.getString("msg");
						secureKey = mainJSON.getString("msecure_key");
						memberKey = mainJSON.getString("mkey");

					} else {
						resultMessage = mainJSON.getString("msg");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return loginResult;

		}

		/**
		 * Ends the chain that onClick started. The shared dialog is dismissed on both success and
		 * failure.
		 */
		protected void onPostExecute(Boolean result) {

			if (progressDialog != null) {
				progressDialog.dismiss();
			}

			if (result) {

				PrefStore prefStore = new PrefStore(context);
                // The auto-login preference is set to "Y" only when it has no value yet, so an
                // existing choice is kept.
                String is_autologin = prefStore.getString("PREF_AUTOLOGIN_VALUE", "");
                if(is_autologin.isEmpty()) {
                    prefStore.putString("PREF_AUTOLOGIN_VALUE", "Y");
                }

				// An empty or blank message goes straight to MainActivity. Otherwise the message
				// is shown first, and MainActivity opens only when OK is pressed.
				if(resultMessage.trim().isEmpty()) {
					Intent i = new Intent(LoginActivity.this,
							MainActivity.class);
					// MainActivity receives the keys parsed from the login reply, not the ones
					// sent in the request.
					i.putExtra("msecurekey", secureKey);
					i.putExtra("mkey", memberKey);
					i.putExtra("direct_link", directLink);
					i.putExtra("status", true);

					startActivity(i);
					// Finishing removes the login screen from the back stack once MainActivity
					// starts.
					finish();
				} else {
					final Dialog alimPushDialog = new Dialog(LoginActivity.this);
					// 제목바 삭제 : 이 코드는 커스텀 다이얼로그에 타이틀이 있을 경우 삭제해야함
					alimPushDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
					// 다이얼로그뷰 설정

					alimPushDialog.setContentView(R.layout.webview_custom_dialog);
					// 다이얼로그의 배경 투명 설정
					alimPushDialog.getWindow().setBackgroundDrawable(
							new ColorDrawable(Color.TRANSPARENT));
					// 다이얼로그 크기 설정
					WindowManager.LayoutParams params = alimPushDialog.getWindow()
							.getAttributes();

					WindowManager window = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
					int screenWidth;
					if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
						Point size = new Point();
						window.getDefaultDisplay().getSize(size);
						screenWidth = size.x;
					} else {
						screenWidth = window.getDefaultDisplay().getWidth();
					}

					params.width = (int) (screenWidth * 0.8); // 화면의 80% 만큼
					final Button okBtn = alimPushDialog
							.findViewById(R.id.alimPush_dialog_okBtn);
					okBtn.setText(android.R.string.ok);

					final TextView alimPush_dialog_message = alimPushDialog
							.findViewById(R.id.alimPush_dialog_message);
					alimPush_dialog_message.setMovementMethod(new ScrollingMovementMethod());
					alimPush_dialog_message
							.setText(URLDecoder.decode(resultMessage));

					alimPush_dialog_message.setWidth((int) (params.width * 0.8)); // 해당 요소의
																					// 대해
																					// 커스텀

					alimPushDialog.setCancelable(false);
					alimPushDialog.show();


					// 확인 버튼 클릭 시
					okBtn.setOnClickListener(new OnClickListener() {

						public void onClick(View v) {
							alimPushDialog.dismiss();
							Intent i = new Intent(LoginActivity.this,
									MainActivity.class);
							i.putExtra("msecurekey", secureKey);
							i.putExtra("mkey", memberKey);
							i.putExtra("direct_link", directLink);
							i.putExtra("status", true);

							startActivity(i);
							finish();
						}
					});
				}
				
			}else {
				// Failure keeps the user on this screen with the fields filled, so they can try
				// again.
				final Dialog alimPushDialog = new Dialog(LoginActivity.this);
				// 제목바 삭제 : 이 코드는 커스텀 다이얼로그에 타이틀이 있을 경우 삭제해야함
				alimPushDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				// 다이얼로그뷰 설정

				alimPushDialog.setContentView(R.layout.webview_custom_dialog);
				// 다이얼로그의 배경 투명 설정
				alimPushDialog.getWindow().setBackgroundDrawable(
						new ColorDrawable(Color.TRANSPARENT));
				// 다이얼로그 크기 설정
				WindowManager.LayoutParams params = alimPushDialog.getWindow()
						.getAttributes();

				WindowManager window = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
				int screenWidth;
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
					Point size = new Point();
					window.getDefaultDisplay().getSize(size);
					screenWidth = size.x;
				} else {
					screenWidth = window.getDefaultDisplay().getWidth();
				}

				params.width = (int) (screenWidth * 0.8); // 화면의 80% 만큼
				final Button okBtn = alimPushDialog
						.findViewById(R.id.alimPush_dialog_okBtn);
				okBtn.setText(android.R.string.ok);

				final TextView alimPush_dialog_message = alimPushDialog
						.findViewById(R.id.alimPush_dialog_message);
				alimPush_dialog_message.setMovementMethod(new ScrollingMovementMethod());
				alimPush_dialog_message
						.setText(URLDecoder.decode(resultMessage));

				alimPush_dialog_message.setWidth((int) (params.width * 0.8)); // 해당 요소의
																				// 대해
																				// 커스텀

				alimPushDialog.setCancelable(false);
				alimPushDialog.show();


				// 확인 버튼 클릭 시
				okBtn.setOnClickListener(new OnClickListener() {

					public void onClick(View v) {
						alimPushDialog.dismiss();
					}
				});
			}
			
			
		}
	}

	/**
	 * Fetches the join-contract entries as strings when the contract setting is on, then closes
	 * the login screen.
	 */
	private class JoinContractTask extends AsyncTask<Void, Void, ArrayList<String>> {
		private LoginActivity context;
		private JSONArray array;
		private ArrayList<String> list;

		public JoinContractTask(LoginActivity activity) {
			context = activity;
			// Created in the constructor, so a failed request still returns an empty list rather
			// than null.
			list = new ArrayList<String>();
		}

		protected void onPreExecute() {

		}

		protected ArrayList<String> doInBackground(Void... params) {

			HttpClient httpClient = new HttpClient();

			String urlString = AppConfig.shopUrl + "/list/API/powerapp_info.html";
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

			if(AppConfig.isTestMode) {
				nameValuePairs.add(new BasicNameValuePair("admin_id", "demo"));
				nameValuePairs.add(new BasicNameValuePair("type", "get_join_contract"));
			} else {
				nameValuePairs.add(new BasicNameValuePair("admin_id", AppConfig.adminId));
				nameValuePairs.add(new BasicNameValuePair("type", "get_join_contract"));
			}

			String result = httpClient.request(urlString, 2,
					nameValuePairs);
			if (result != null) {
				try {
					JSONObject mainJSON = new JSONObject(result);
					// A missing "data" key or a non-array value throws and leaves the list empty.
					// The loop copies each element's string form.
					array = mainJSON.getJSONArray("data");

					for (int i = 0; i < array.length(); i++) {
						list.add(array.get(i).toString());
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return list;

		}

		/**
		 * The fetched list is not used here; the activity finishes whatever the result was.
		 */
		protected void onPostExecute(ArrayList<String> result) {

			LoginActivity.this.finish();

		}
	}

    /**
     * First step of the login chain. It posts the id and password to the SSL auth endpoint and
     * starts LoginTask only on a "Y" reply.
     */
    private class SslAuthTask extends AsyncTask<Void, Void, String> {
        private LoginActivity context;

        public SslAuthTask(LoginActivity activity) {
            context = activity;
        }

        protected void onPreExecute() {

        }

        protected String doInBackground(Void... loginParams) {
            HttpClient httpClient = new HttpClient();
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
            // The two fixed fields are sent in both modes; only sslid changes with test mode.
            nameValuePairs.add(new BasicNameValuePair("sslip", AppConfig.sslIp));
            nameValuePairs.add(new BasicNameValuePair("ok", "makeshop"));

            if(AppConfig.isTestMode) {
                nameValuePairs.add(new BasicNameValuePair("sslid", "demo"));
                nameValuePairs.add(new BasicNameValuePair("id",  idInput.getText().toString()));
                nameValuePairs.add(new BasicNameValuePair("passwd", passwordInput.getText().toString()));

                // The trimmed id is saved before the request, so it is stored even when the login
                // then fails. The id sent to the server is not trimmed.
                new PrefStore(LoginActivity.this).putString("PREF_USER_ID", idInput.getText().toString().trim());
            } else {
                nameValuePairs.add(new BasicNameValuePair("sslid", AppConfig.adminId));
                nameValuePairs.add(new BasicNameValuePair("id",  idInput.getText().toString()));
                nameValuePairs.add(new BasicNameValuePair("passwd", passwordInput.getText().toString()));

                new PrefStore(LoginActivity.this).putString("PREF_USER_ID", idInput.getText().toString().trim());
            }
            // The reply string, or null, goes unchanged to onPostExecute.
            return httpClient.request("https://ssl.makeshop.co.kr/ssl/msecure_ssl.html",
                    2, nameValuePairs);
        }

        protected void onPostExecute(String result) {
            // The response is read as at least three '|'-separated fields. Only a first field of
            // exactly "Y" continues, and the whole raw string is passed to LoginTask. Anything
            // else, no response included, closes the loading dialog and shows a toast.
            StringTokenizer st = new StringTokenizer(result == null ? "" : result, "|");
            if (st.countTokens() >= 3) {
                String resultStr = st.nextToken();
                // These two tokens are read only to step past them; LoginTask splits the raw
                // string again and uses them there.
                String resultCustomerId = st.nextToken();
                String resultCookie = st.nextToken();

                if (resultStr.equals("Y")) {
                    // The activity-level dialog stays open here, because LoginTask dismisses it.
                    new LoginTask(LoginActivity.this).execute(result);
                    return;
                }
            }
            // Reached for a null reply, fewer than three tokens, or a first token other than "Y".
            progressDialog.dismiss();
            Toast.makeText(LoginActivity.this, getString(R.string.loginFail_txt),
                    Toast.LENGTH_SHORT).show();

        }
    }
}
