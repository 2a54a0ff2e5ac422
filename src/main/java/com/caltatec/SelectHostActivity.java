/*
 * Shows a screen of five buttons, each starting JJDDClient with a different host address under the
 * "HOST_URL" extra, so a tester can choose which server the client talks to.
 */
package com.caltatec;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

public class SelectHostActivity extends Activity implements View.OnClickListener {
	private Button ztestButton;
	private Button zdevlButton;
	
	private Button mapi;

	private Button test2;
	
	private Button zlive;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	
		setContentView(R.layout.selecthost);
		
		mapi = (Button)findViewById(R.id.mapi);
		
		ztestButton = (Button)findViewById(R.id.m609);
		
		test2=(Button) findViewById(R.id.test2);
		
		zdevlButton = (Button)findViewById(R.id.m96);
		
		zlive = (Button)findViewById(R.id.zlive);
		
		zlive.setOnClickListener(this);
		mapi.setOnClickListener(this);
		test2.setOnClickListener(this);
		ztestButton.setOnClickListener(this);
		zdevlButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// One intent is built per click; each of the five wired buttons starts JJDDClient with its
		// own address, and any other view id starts nothing.
		Intent intent = new Intent(this, JJDDClient.class);
		switch (v.getId()) {
			case R.id.mapi:
				intent.putExtra("HOST_URL", "http://mapi.app.example/jjdd");
				startActivity(intent);
				break;
			case R.id.m609:
				intent.putExtra("HOST_URL", "http://ztest.mapi.app.example/jjdd");
				startActivity(intent);
				break;
			case R.id.test2:
				intent.putExtra("HOST_URL", "http://ztest2.mapi.app.example/jjdd");
				startActivity(intent);
				break;
			case R.id.m96:
				intent.putExtra("HOST_URL", "http://zdevl.mapi.app.example/jjdd");
				startActivity(intent);
				break;
				
			case R.id.zlive:
				intent.putExtra("HOST_URL", "http://zlive.mapi.app.example/jjdd");
				startActivity(intent);
				break;

			default:
				break;
		}
	}
}
