/*
 * Shows a login form prefilled from the "userInfo" preferences, checks that all four fields are
 * filled, and then starts a LoginThread that reports back through this activity's handler. The
 * handler drives the UI from the main thread. Message 1 shows the id_logo progress view. Message 2
 * opens MainActivity and hides the view 500 ms later. Messages 3 and 4 show a toast and hide the
 * view, and message 5 only hides it. The back button cancels the running thread and hides the
 * view, while skip opens MainActivity without logging in.
 */
package com.cn.vellarex.recordh264;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.cn.vellarex.recordh264.upgrade.SoftUpgrade;

/**
 * 登陆类
 *
 */
public class LoginActivity extends Activity {
	/** 用户名 */
	private EditText userName;
	/** 密码 */
	private EditText password;
	/** 服务器地址 */
	private EditText server;
	/** 数据库名 */
	private EditText database;
	/** 登陆按钮 */
	private Button btn_login;
	/** 跳过按钮 */
	private Button btn_skip;
	/** 返回按钮 */
	private Button btn_back;
	/** 用户信息属性集 */
	private SharedPreferences sp;
	/**
	 * Holds this activity, set in onCreate, so the anonymous listeners and the handler can build
	 * intents and toasts.
	 */
	private Context context;
	/**
	 * Assigned only when the login button starts a login; the back button cancels through this
	 * reference.
	 */
	private LoginThread loginThread;
	private String userNameValue;
	private String passwordValue;
	private String serverValue;
	private String databaseValue;
	private LinearLayout id_logo;
	/**
	 * Created with the activity on the main thread, so messages posted from LoginThread are
	 * handled on the UI thread and may touch views.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1:// 打开加载进度
				id_logo.setVisibility(View.VISIBLE);
				break;
			case 2: // 登录成功，进入系统
				Intent intent = new Intent(context, MainActivity.class);
				startActivity(intent);
				// Message 5 hides the progress view half a second after MainActivity is launched,
				// so the view stays up during the switch.
				sendEmptyMessageDelayed(5, 500);
				break;
			// LoginThread sends 3 when its network check fails.
			case 3:
				Toast.makeText(context, "\u8bf7\u68c0\u67e5\u7f51\u7edc\u8fde\u63a5", Toast.LENGTH_LONG).show();
				id_logo.setVisibility(View.GONE);
				break;
			// LoginThread sends 4 when the network is up but login returns false.
			case 4:
				Toast.makeText(context, "\u767b\u9646\u5931\u8d25\uff0c\u8bf7\u68c0\u67e5\u7528\u6237\u5bc6\u7801", Toast.LENGTH_LONG).show();
				id_logo.setVisibility(View.GONE);
				break;
			case 5://关闭进度
				id_logo.setVisibility(View.GONE);
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The title feature must be requested before setContentView; requesting it after content
		// is added throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		setContentView(R.layout.login);
		context = this;
		initParam();
		new SoftUpgrade(this).checkUpgrade();

	}

	/**
	 * 初始化成员变量
	 */
	private void initParam() {
		sp = getSharedPreferences("userInfo", Context.MODE_PRIVATE);
		id_logo = findViewById(R.id.id_logo);
		userName = findViewById(R.id.username_edit);
		password = findViewById(R.id.password_edit);
		server = findViewById(R.id.server_edit);
		database = findViewById(R.id.database_edit);
		btn_login = findViewById(R.id.signin_button);
		btn_skip = findViewById(R.id.skip_button);
		btn_back = findViewById(R.id.btn_back);

		// Each saved key defaults to an empty string, so a first launch shows blank fields; this
		// class only reads these preferences and never writes them.
		userName.setText(sp.getString("user", ""));
		password.setText(sp.getString("passwd", ""));
		server.setText(sp.getString("server", ""));
		database.setText(sp.getString("database", ""));
		btn_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// This only sets the thread's flag. The thread then sends neither the success nor
				// the failure message, but a network call already in progress still runs to its
				// end.
				loginThread.setCancel(true);
				handler.sendEmptyMessage(5);
			}
		});
		btn_skip.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, MainActivity.class);
				startActivity(intent);
			}
		});
		btn_login.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				userNameValue = userName.getText().toString();// 用户名
				passwordValue = password.getText().toString();// 密码
				// Fields are checked in the order user, password, server, database; the first
				// empty one shows a toast and returns before any thread is created.
				if (userNameValue == null || userNameValue.equals("")) {
					Toast.makeText(context, "\u7528\u6237\u540d\u4e0d\u80fd\u4e3a\u7a7a", Toast.LENGTH_LONG).show();
					return;
				}
				if (passwordValue == null || passwordValue.equals("")) {
					Toast.makeText(context, "\u5bc6\u7801\u4e0d\u80fd\u4e3a\u7a7a", Toast.LENGTH_LONG).show();
					return;
				}
				serverValue = server.getText().toString();// 服务器地址
				if (serverValue == null || serverValue.equals("")) {
					Toast.makeText(context, "\u4e3b\u673a\u540d\u4e0d\u80fd\u4e3a\u7a7a", Toast.LENGTH_LONG).show();
					return;
				}
				databaseValue = database.getText().toString();
				if (databaseValue == null || databaseValue.equals("")) {
					Toast.makeText(context, "\u5e93\u540d\u4e0d\u80fd\u4e3a\u7a7a", Toast.LENGTH_LONG).show();
					return;
				}
				// Each tap creates a new thread; an earlier one keeps running, and loginThread
				// then refers only to the latest.
				loginThread = new LoginThread(context, handler, userNameValue,
						passwordValue, serverValue, databaseValue);

				loginThread.start();
				

			}
		});
	}

}
