/*
 * Edits the signed-in user's profile: nickname, two description fields, avatar, city, sex, birth
 * month and education, all prefilled from the launching intent's string extras. Each onResume runs
 * init, which decides per field whether to show the intent value or a choice made earlier in this
 * session; choices are held in fields, and the city in the shared Constants area fields. The
 * avatar flows from camera or gallery into the system crop activity, then becomes a Base64 PNG in
 * imageCode. Save validates the nickname and posts every field in one request; success and both
 * exit paths clear the shared area state before finishing.
 */
package com.norvinex.yimaanswer;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.util.Base64;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.norvinex.yimaanswer.adapter.PopAdapter;
import com.norvinex.yimaanswer.area.ProvinceActivity;
import com.norvinex.yimaanswer.bean.API_ResultBean;
import com.norvinex.yimaanswer.bean.PopupBean;
import com.norvinex.yimaanswer.utils.Constants;
import com.norvinex.yimaanswer.utils.CookieInsert;
import com.norvinex.yimaanswer.utils.JsonUtils;
import com.norvinex.yimaanswer.utils.YA_Application;
import com.norvinex.yimaanswer.view.RoundImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.xutils.common.Callback;
import org.xutils.common.util.LogUtil;
import org.xutils.http.RequestParams;
import org.xutils.image.ImageOptions;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

/**
 * 个人信息编辑-->Activity
 */
@ContentView(R.layout.layout_useredit)
public class UserEditActivity extends BaseActivity {

	/* 请求识别码 */
	private static final int CROP_SMALL_PICTURE = 2;
	protected static final int CHOOSE_PICTURE = 1;
	protected static final int TAKE_PICTURE = 0;
	/**
	 * Static so it is still set when the camera result arrives; it holds the camera output file,
	 * and startPhotoZoom overwrites it with whichever image is being cropped.
	 */
	protected static Uri tempUri;
	/**
	 * Points at the live instance from onCreate until onDestroy, so other code can reach and
	 * finish this screen.
	 */
	public static Activity userEditActivity;
	@ViewInject(R.id.backinedit)
	private RelativeLayout back;
	@ViewInject(R.id.usereditImg)
	private RoundImageView img;
	/**
	 * Base64 of the cropped avatar; null until a crop succeeds, and while null init keeps
	 * reloading the avatar from the intent URL.
	 */
	String imageCode;
	@ViewInject(R.id.usereditName)
	private EditText nickname;
	@ViewInject(R.id.usereditDesc1)
	private EditText desc1;
	@ViewInject(R.id.usereditDesc2)
	private EditText desc2;
	@ViewInject(R.id.usereditCity)
	private TextView city;
	@ViewInject(R.id.usereditSex)
	private TextView sex;
	@ViewInject(R.id.usereditBorn)
	private TextView born;
	@ViewInject(R.id.usereditEdu)
	private TextView edu;
	@ViewInject(R.id.editSave)
	private Button editSave;
	@ViewInject(R.id.refreshUE)
	private SwipeRefreshLayout refreshUE;

	/**
	 * Reused for every city selection, so each press relaunches ProvinceActivity with the same
	 * Intent object.
	 */
	Intent intent = new Intent();
	/**
	 * City code and name passed in by the caller; used only when no city has been picked through
	 * Constants.areaid.
	 */
	private String citycode;
	private String cityname;
	/**
	 * Effective city id and label shown and sent on save, recomputed on each init.
	 */
	private String areaid;
	private String areaname;
	/**
	 * Codes sent on save ("1"/"2" for sex, "1".."6" for education); the matching *Name fields hold
	 * labels picked in this session and take precedence over the intent values in init.
	 */
	private String sexs;
	private String edus;
	/**
	 * Birth month as yyyyMM with no separator, e.g. "199005"; the display inserts a dash after the
	 * fourth character.
	 */
	private String bornName;
	private String sexName;
	private String eduName;
	/**
	 * One popup and list view shared by the sex and education pickers; each picker swaps in its
	 * own list, adapter and click handler.
	 */
	private View viewPop;
	private ListView poplistView;
	private PopupWindow window;
	private List<PopupBean> poplist;
	private PopAdapter adapter;
	private int year, month, day;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		x.view().inject(this);
		userEditActivity = this;
		YA_Application.getInstance().addActivity(this);

		// 关于描述性文本字体大小的修改
		SpannableString ssN1 = new SpannableString(getResources().getString(
				R.string.message21));
		// The true flag makes the size 14 density-independent pixels, applied across the whole
		// hint string so it is shrunk without touching typed text.
		AbsoluteSizeSpan ass1 = new AbsoluteSizeSpan(14, true);
		ssN1.setSpan(ass1, 0, ssN1.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		desc1.setHint(new SpannableString(ssN1));

		SpannableString ssN2 = new SpannableString(getResources().getString(
				R.string.message22));
		AbsoluteSizeSpan ass2 = new AbsoluteSizeSpan(14, true);
		ssN2.setSpan(ass2, 0, ssN2.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		desc2.setHint(new SpannableString(ssN2));

		// 下拉刷新部分
		refreshUE.setColorSchemeResources(R.color.titleblue);

		/* 获取城市信息 */
		citycode = getIntent().getStringExtra("citycode");
		cityname = getIntent().getStringExtra("cityname");

		// 关于PopupWindow的创建
		viewPop = ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE))
				.inflate(R.layout.layout_view_popupwindow, null);
		poplistView = (ListView) viewPop
				.findViewById(R.id.popListView);
		window = new PopupWindow(viewPop, ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		window.setFocusable(true);
		// A background drawable, here fully transparent, lets the focusable popup be dismissed by
		// a touch outside it.
		ColorDrawable dw = new ColorDrawable(0x00000000);
		window.setBackgroundDrawable(dw);
		window.setAnimationStyle(R.style.mypopwindow_anim_style);

		SwipeRefreshLayout.OnRefreshListener listener = new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				init();
			}
		};

		// Posted so it runs after the layout is attached; without a connection it stops the
		// spinner and warns.
		refreshUE.post(new Runnable() {
			@Override
			public void run() {
				if (!isConnected(UserEditActivity.this)) {
					refreshUE.setRefreshing(false);
					Toast.makeText(x.app(), R.string.message0,
							Toast.LENGTH_SHORT).show();
				}
			}
		});

		// Pull-to-refresh reloads nothing here: it only warns when offline, then stops the spinner
		// in every case.
		refreshUE.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

			@Override
			public void onRefresh() {
				if (!isConnected(UserEditActivity.this)) {
					Toast.makeText(x.app(), R.string.message0,
							Toast.LENGTH_SHORT).show();
				}
				refreshUE.setRefreshing(false);
			}
		});

		nickname.setText(getIntent().getStringExtra("nickname"));
		// Puts the cursor after the prefilled nickname instead of at its start.
		nickname.setSelection(nickname.length());
		desc1.setText(getIntent().getStringExtra("jobtitle"));
		desc2.setText(getIntent().getStringExtra("profile"));
	}

	@Override
	protected void onResume() {
		super.onResume();
		init();
	}

	/**
	 * Runs on every resume, so returning from the city picker refreshes the city label; fields
	 * already chosen in this session win over intent extras.
	 */
	private void init() {
		// A non-null shared area id means a city was picked, shown as "province city"; otherwise
		// the intent city is used, or the placeholder when its name is empty.
		if (Constants.areaid != null) {
			areaid = Constants.areaid;
			areaname = Constants.areanameP + " " + Constants.areanameC;
			city.setText(areaname);
		} else {
			areaid = citycode;
			areaname = cityname;
			if (TextUtils.isEmpty(areaname)) {
				city.setText("请选择");
			} else {
				city.setText(areaname);
			}
		}

		// Intent sex "0" means unset and shows the placeholder; "1" and "2" both set the label and
		// seed sexs so a save without reselecting still sends the original value.
		if (TextUtils.isEmpty(sexName)) {
			if ((Integer.valueOf(getIntent().getStringExtra("sex")) == 0)) {
				sex.setText("请选择");
			} else if ((Integer.valueOf(getIntent().getStringExtra("sex")) == 1)) {
				sexs = "1";
				sex.setText("男");
			} else if ((Integer.valueOf(getIntent().getStringExtra("sex")) == 2)) {
				sexs = "2";
				sex.setText("女");
			}
		} else {
			sex.setText(sexName);
		}

		// The intent birthday is yyyyMM or "0"; e.g. "199005" becomes "1990-05" by inserting a
		// dash at index 4, and bornName is seeded with it.
		if (TextUtils.isEmpty(bornName)) {
			if ((Integer.valueOf(getIntent().getStringExtra("born")) == 0)) {
				born.setText("请选择");
			} else {
				StringBuilder sb = new StringBuilder(getIntent().getStringExtra(
						"born"));
				sb.insert(4, "-");
				born.setText(sb);
				bornName = getIntent().getStringExtra("born");
			}
		} else {
			StringBuilder sb = new StringBuilder(bornName);
			sb.insert(4, "-");
			born.setText(sb);
		}

		// Same mapping as the education popup: codes "1" through "6" set edus and the matching
		// label, "0" shows the placeholder.
		if (TextUtils.isEmpty(eduName)) {
			if ((Integer.valueOf(getIntent().getStringExtra("education")) == 0)) {
				edu.setText("请选择");
			} else if ((Integer
					.valueOf(getIntent().getStringExtra("education")) == 1)) {
				edus = "1";
				edu.setText("高中及以下");
			} else if ((Integer
					.valueOf(getIntent().getStringExtra("education")) == 2)) {
				edus = "2";
				edu.setText("中专/技校");
			} else if ((Integer
					.valueOf(getIntent().getStringExtra("education")) == 3)) {
				edus = "3";
				edu.setText("大专");
			} else if ((Integer
					.valueOf(getIntent().getStringExtra("education")) == 4)) {
				edus = "4";
				edu.setText("本科");
			} else if ((Integer
					.valueOf(getIntent().getStringExtra("education")) == 5)) {
				edus = "5";
				edu.setText("研究生");
			} else if ((Integer
					.valueOf(getIntent().getStringExtra("education")) == 6)) {
				edus = "6";
				edu.setText("博士");
			}
		} else {
			edu.setText(eduName);
		}

		// 为图片提供相关的参数，如大小，默认背景等
		ImageOptions options = new ImageOptions.Builder().setIgnoreGif(false)
				.setSize(200, 200)
				.setImageScaleType(ImageView.ScaleType.CENTER_CROP)
				.setLoadingDrawableId(R.drawable.useravatar)
				.setFailureDrawableId(R.drawable.useravatar).build();
		// 已裁剪了新头像（imageCode）时不再用原头像覆盖
		if (imageCode == null)
		x.image().bind(img, getIntent().getStringExtra("avatar"), options,
				new Callback.CommonCallback<Drawable>() {

					@Override
					public void onSuccess(Drawable result) {
						LogUtil.e("头像下载成功");
					}

					@Override
					public void onError(Throwable ex, boolean isOnCallback) {
						LogUtil.e("头像下载出错" + ex.getMessage());
					}

					@Override
					public void onCancelled(Callback.CancelledException cex) {
						LogUtil.e("头像下载取消");
					}

					@Override
					public void onFinished() {
						LogUtil.e("头像下载完成");
					}
				});
	}

	/**
	 * Clears the shared area and session choices so a later opening of this screen starts again
	 * from the intent values.
	 */
	@Event(R.id.backinedit)
	private void backInEditClick(View v) {
		Constants.areaid = null;
		Constants.areanameP = null;
		Constants.areanameC = null;
		sexs = null;
		edus = null;
		bornName = null;
		finish();
		overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);
	}

	@Event(R.id.usereditImg)
	private void userImgClick(View v) {
		showChoosePicDialog();
	}

	@Event(R.id.editSave)
	private void editSaveClick(View v) {
		refreshUE.setRefreshing(true);
		if (!isConnected(this)) {
			refreshUE.setRefreshing(false);
			Toast.makeText(x.app(), R.string.message0, Toast.LENGTH_SHORT)
					.show();
		} else {
			// Nickname must be 2 to 10 characters inclusive, e.g. "Li" passes and "A" fails;
			// otherwise the spinner started above is stopped again.
			if (!TextUtils.isEmpty(nickname.getText()) && nickname.length() >= 2
					&& nickname.length() <= 10) {
				userEditService();
			} else {
				Toast.makeText(x.app(), "昵称2-10个字符", Toast.LENGTH_SHORT).show();
				refreshUE.setRefreshing(false);
			}
		}
	}

	/**
	 * 显示选择对话框
	 */
	private void showChoosePicDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		String[] items = { "拍照", "选择本地图片" };
		builder.setNegativeButton("取消", null);
		builder.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				// Camera output goes to a fixed file on external storage, and its Uri is kept in
				// tempUri because the result intent does not carry it.
				case TAKE_PICTURE:
					Intent openCameraIntent = new Intent(
							MediaStore.ACTION_IMAGE_CAPTURE);
					// 下面这句指定调用相机拍照后的照片存储的路径
					tempUri = Uri.fromFile(new File(Environment
							.getExternalStorageDirectory(), "image.jpg"));
					openCameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, tempUri);
					startActivityForResult(openCameraIntent, TAKE_PICTURE);
					break;
				case CHOOSE_PICTURE:
					Intent openAlbumIntent = new Intent(
							Intent.ACTION_GET_CONTENT);
					openAlbumIntent.setType("image/*");
					// 用startActivityForResult方法，是为了获取用户选择的图片
					startActivityForResult(openAlbumIntent, CHOOSE_PICTURE);
					break;
				default:
					break;
				}
			}
		});
		builder.create().show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled or failed results are ignored, so backing out of the camera, gallery or crop
		// leaves the current avatar unchanged.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case TAKE_PICTURE:
				// Camera results are read from tempUri, gallery results from the returned Uri;
				// both go through the same crop step.
				startPhotoZoom(tempUri);
				break;
			case CHOOSE_PICTURE:
				// 在选择图片的回调里，为tempUri赋值，既用来自相机，也用来自选择的图片Uri
				startPhotoZoom(data.getData());
				break;
			// The crop result carries the bitmap itself in its extras, which setImageToView reads.
			case CROP_SMALL_PICTURE:
				if (data != null) {
					setImageToView(data);
				}
				break;
			}
		}
	}

	/**
	 * Performs a zoom upon entry the Uri of the image
	 */
	protected void startPhotoZoom(Uri uri) {
		if (uri == null) {
			LogUtil.i("The uri is not exist.");
		}
		tempUri = uri;
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");// 才能出现剪辑的小方框，不然没有剪辑功能，只能选取图片
		// aspectX aspectY 是宽高的比例
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		// outputX,outputY是剪裁图片的宽高
		intent.putExtra("outputX", 200);
		intent.putExtra("outputY", 200);
		intent.putExtra("return-data", true);
		startActivityForResult(intent, CROP_SMALL_PICTURE);
	}

	/**
	 * Save the cut picture
	 */
	protected void setImageToView(Intent data) {
		Bundle extras = data.getExtras();
		if (extras != null) {
			Bitmap photo = extras.getParcelable("data");
			img.setImageBitmap(photo);
			// Base64.DEFAULT wraps the output with line breaks, and the server receives that
			// string unchanged as the "img" parameter.
			imageCode = Base64.encodeToString(Bitmap2Bytes(photo),
					Base64.DEFAULT);
		}
	}

	/**
	 * PNG is lossless, so the quality argument of 100 has no effect; the bytes are the full
	 * encoded 200x200 image.
	 */
	public byte[] Bitmap2Bytes(Bitmap bm) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		bm.compress(Bitmap.CompressFormat.PNG, 100, baos);
		return baos.toByteArray();
	}

	@Event(R.id.usereditCity)
	private void selectCity(View v) {
		intent.setClass(getApplicationContext(), ProvinceActivity.class);
		startActivity(intent);
		overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);
	}

	@Event(R.id.usereditSex)
	private void selectSex(View v) {
		// Both this and the education popup are anchored at the bottom of the R.id.selectSex view.
		window.showAtLocation((View) findViewById(R.id.selectSex), Gravity.BOTTOM, 0,
				0);
		poplist = new ArrayList<PopupBean>();
		poplist.add(new PopupBean("1", "男"));
		poplist.add(new PopupBean("2", "女"));
		adapter = new PopAdapter(UserEditActivity.this, poplist);
		adapter.notifyDataSetChanged();
		poplistView.setSelection(0);
		poplistView.setAdapter(adapter);
		poplistView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view,
					int position, long id) {
				// The picked item's id becomes the code sent on save and its description the label
				// that init keeps on later resumes.
				sexs = poplist.get(position).getId();
				sexName = poplist.get(position).getDesc();
				window.dismiss();
				sex.setText(poplist.get(position).getDesc());
			}
		});
	}

	/**
	 * Receives the picked date; the day is stored but only year and month reach bornName.
	 */
	private DatePickerDialog.OnDateSetListener Datelistener = new DatePickerDialog.OnDateSetListener() {

		/**
		 * params：view：DatePicker
		 * params：myyear：选择的年
		 * params：monthOfYear：选择的月
		 * params：dayOfMonth：选择的日
		 */
		@Override
		public void onDateSet(DatePicker view, int myyear, int monthOfYear,
				int dayOfMonth) {
			// 修改year、month、day的变量值，以便以后操作
			year = myyear;
			// DatePicker months are zero-based, so May arrives as 4 and becomes 5 here.
			month = monthOfYear + 1;
			day = dayOfMonth;
			// 更新日期
			updateDate();
		}

		// 选择日期后，更新日期显示
		private void updateDate() {
			// 在TextView上显示日期
			if (month < 10) {
				born.setText(year + "-0" + month);
				bornName = String.valueOf(year) + "0" + String.valueOf(month);
			} else {
				born.setText(year + "-" + month);
				bornName = String.valueOf(year) + String.valueOf(month);
			}
		}
	};

	@Event(R.id.usereditBorn)
	private void selectBorn(View v) {
		// 得到系统的日期
		final Calendar calendar = Calendar.getInstance();
		year = calendar.get(Calendar.YEAR); // 获取年
		// Kept zero-based because the DatePickerDialog constructor expects that form.
		month = calendar.get(Calendar.MONTH);// 获取月份，0表示1月份
		day = calendar.get(Calendar.DAY_OF_MONTH);// 获取当前天数
		DatePickerDialog datePickerDialog = new DatePickerDialog(
				UserEditActivity.this, Datelistener, year, month, day);
		datePickerDialog.show();
	}

	@Event(R.id.usereditEdu)
	private void selectEdu(View v) {
		// Rebuilds the shared popup with education levels; ids "1" to "6" match the codes init
		// reads from the intent.
		window.showAtLocation((View) findViewById(R.id.selectSex), Gravity.BOTTOM, 0,
				0);
		poplist = new ArrayList<PopupBean>();
		poplist.add(new PopupBean("1", "高中及以下"));
		poplist.add(new PopupBean("2", "中专/技校"));
		poplist.add(new PopupBean("3", "大专"));
		poplist.add(new PopupBean("4", "本科"));
		poplist.add(new PopupBean("5", "研究生"));
		poplist.add(new PopupBean("6", "博士"));
		adapter = new PopAdapter(UserEditActivity.this, poplist);
		adapter.notifyDataSetChanged();
		poplistView.setSelection(0);
		poplistView.setAdapter(adapter);
		poplistView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view,
					int position, long id) {
				edus = poplist.get(position).getId();
				eduName = poplist.get(position).getDesc();
				window.dismiss();
				edu.setText(poplist.get(position).getDesc());
			}
		});
	}

	/**
	 * Posts every field in one form request; fields never set are still added with their current
	 * values, including a null img when no new avatar was cropped.
	 */
	private void userEditService() {
		RequestParams paramsEdit = new RequestParams(
				"https://mobile.api.example/index.php?module=api&action=user&cmd=edit");
		// The library's cookie store is turned off and the session goes in an explicit PHPSESSID
		// Cookie header instead.
		paramsEdit.setUseCookie(false);
		paramsEdit.addHeader("User-Agent", YA_Application.getInstance()
				.getAGENT());
		paramsEdit.addHeader("MSI", YA_Application.getInstance().getIMEI());
		paramsEdit.addHeader("WH", YA_Application.getInstance().getWH());
		paramsEdit.addHeader("Cookie", "PHPSESSID=" + CookieInsert.SESSIONID);
		paramsEdit.addBodyParameter("nickname", nickname.getText().toString());
		paramsEdit.addBodyParameter("jobtitle", desc1.getText().toString());
		paramsEdit.addBodyParameter("profile", desc2.getText().toString());
		paramsEdit.addBodyParameter("img", imageCode);
		paramsEdit.addBodyParameter("citycode", areaid);
		paramsEdit.addBodyParameter("sex", sexs);
		paramsEdit.addBodyParameter("birthday", bornName);
		paramsEdit.addBodyParameter("education", edus);

		x.http().post(paramsEdit, new Callback.CommonCallback<String>() {
			@Override
			public void onSuccess(String result) {
				LogUtil.i(result);
				API_ResultBean bean = JsonUtils.jsonToBean(result,
						API_ResultBean.class);
				// Status 0 is success, which resets shared and session state and leaves the
				// screen; codes 1001 to 1004 only stop the spinner and show the server message.
				int status = bean.getStatus();
				String msg = bean.getMsg();
				switch (status) {
				case 0:
					Constants.areaid = null;
					Constants.areanameP = null;
					Constants.areanameC = null;
					sexs = null;
					edus = null;
					bornName = null;
					refreshUE.setRefreshing(false);
					Toast.makeText(x.app(), msg, Toast.LENGTH_SHORT).show();
					finish();
					overridePendingTransition(R.anim.slide_left_in,
							R.anim.slide_right_out);
					break;

				case 1001:
					refreshUE.setRefreshing(false);
					Toast.makeText(x.app(), msg, Toast.LENGTH_SHORT).show();
					break;

				case 1002:
					refreshUE.setRefreshing(false);
					Toast.makeText(x.app(), msg, Toast.LENGTH_SHORT).show();
					break;

				case 1003:
					refreshUE.setRefreshing(false);
					Toast.makeText(x.app(), msg, Toast.LENGTH_SHORT).show();
					break;

				case 1004:
					refreshUE.setRefreshing(false);
					Toast.makeText(x.app(), msg, Toast.LENGTH_SHORT).show();
					break;

				default:
					break;
				}

			}

			@Override
			public void onError(Throwable ex, boolean isOnCallback) {
				refreshUE.setRefreshing(false);
				// A failure while offline shows the no-connection message; any other failure is
				// logged and shown as a generic retry message.
				if (!isConnected(UserEditActivity.this)) {
					Toast.makeText(x.app(), R.string.message0,
							Toast.LENGTH_SHORT).show();
				} else {
					LogUtil.i(ex.getMessage());
					Toast.makeText(x.app(), "请求失败，请稍后重试。",
							Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void onCancelled(Callback.CancelledException cex) {
				refreshUE.setRefreshing(false);
				LogUtil.i(cex.getMessage());
				Toast.makeText(x.app(), "UserEdit--->onCancle",
						Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onFinished() {
			}
		});

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back resets the same state as the back button, so both exits leave Constants clean for
		// the next visit.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			Constants.areaid = null;
			Constants.areanameP = null;
			Constants.areanameC = null;
			sexs = null;
			edus = null;
			bornName = null;
			finish();
			overridePendingTransition(R.anim.slide_left_in,
					R.anim.slide_right_out);
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cleared only when it still points at this instance, so a newer instance's reference
		// survives the older one's destruction.
		if (userEditActivity == this) {
			userEditActivity = null;
		}
	}
}
