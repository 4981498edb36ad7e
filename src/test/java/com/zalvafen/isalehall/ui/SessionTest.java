package com.zalvafen.isalehall.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.TextView;

import com.zalvafen.isalehall.AppTestBase;
import com.zalvafen.isalehall.R;

import org.junit.Test;

public class SessionTest extends AppTestBase {

	@Test
	public void startWithoutAccountOpensLoginAndPadUserReachesMain() throws Exception {
		LoginActivity login = launch();
		screenshot(login, "login");
		((EditText) login.findViewById(R.id.edit_account)).setText("wangfang");
		((EditText) login.findViewById(R.id.edit_password)).setText("pad123");
		login.findViewById(R.id.btn_login).performClick();
		MainActivity main = next(login);
		assertEquals("滨江营业厅", ((TextView) main.findViewById(R.id.text_company_name)).getText().toString());
		screenshot(main, "main");
	}
}
