/*
 * Asks for image read access, then shows a ThumbnailsFragment and passes the pick result back to
 * the caller. The permission launcher is registered in the constructor. createInitialFragment
 * requests the permission when it is missing, and onPermissionResult shows the fragment on grant
 * or finishes on denial. onResume shows the fragment when access is already held, and the
 * permissionGranted flag keeps it from being shown twice.
 */
package com.ixsatra.app.ui;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;

import com.ixsatra.app.ui.foundation.FASinglePaneActivity;
import com.ixsatra.app.utils.permissions.PermissionUtilsKt;

import kotlin.Unit;
import androidx.activity.result.contract.ActivityResultContracts.RequestPermission;
import androidx.activity.result.ActivityResultLauncher;

public class MultipleImagesPickWizardActivity extends FASinglePaneActivity {

	private static final String TAG =
			MultipleImagesPickWizardActivity.class.getSimpleName();
	/**
	 * Android 13 and later read images through READ_MEDIA_IMAGES; older versions use
	 * READ_EXTERNAL_STORAGE.
	 */
	private static final String READ_IMAGES_PERMISSION = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? Manifest.permission.READ_MEDIA_IMAGES : Manifest.permission.READ_EXTERNAL_STORAGE;
	private static final String KEY_PERMISSION_GRANTED = "permissionGranted";
	private Boolean permissionGranted = false;
	@NonNull
	private final ActivityResultLauncher<String> permissionLauncher;

	public MultipleImagesPickWizardActivity() {
		super();
		// Registered at construction, because the activity result API requires registration before
		// the activity is started.
		permissionLauncher =  registerForActivityResult(new RequestPermission(),(e) -> onPermissionResult(e));
	}

	private void onPermissionResult(Boolean isGranted){
		// If it's not granted, we finish this activity.
		if (!isGranted) {
			// When a rationale should be shown, the activity just finishes; otherwise the denied
			// dialog is shown and finishes the activity through its callback.
			if (shouldShowRequestPermissionRationale(READ_IMAGES_PERMISSION)) {
				finish();
			} else {
				PermissionUtilsKt.INSTANCE.showPermissionDeniedDialog(this, this::finishWithoutPermission);
			}
			return;
		}
		permissionGranted = true;
		showFragment(new ThumbnailsFragment(), getIntent());
	}

	private boolean hasImagePermission() {
		return PermissionUtilsKt.INSTANCE.isPermissionGranted(this, READ_IMAGES_PERMISSION);
	}

	private Unit finishWithoutPermission() {
		finish();
		return null;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		Log.d(MultipleImagesPickWizardActivity.TAG ,
				"onActivityResult(" + requestCode + "," + resultCode + ");");
		if (resultCode != Activity.RESULT_OK) {
			super.onActivityResult(requestCode, resultCode, data);
			return;
		}

		// Request code 62 with an OK result forwards the data as this activity's result and closes
		// it; other codes with OK are ignored.
		if (requestCode == 62) {
			setResult(Activity.RESULT_OK, data);
			finish();
		}

	}

	@Override
	protected boolean isSyncDisabledByDefault() {
		return true;
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (hasImagePermission() && !permissionGranted) {
			permissionGranted = true;
			showFragment(new ThumbnailsFragment(), getIntent());
		}
	}

	@Override
	protected void initActivityState(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			permissionGranted = savedInstanceState.getBoolean(KEY_PERMISSION_GRANTED, false);
		}
	}

	@Override
	public void onSaveInstanceState(@NonNull Bundle outState) {
		// Kept in the activity arguments, which initActivityState is given on recreation.
		getActivityArgs().putBoolean(KEY_PERMISSION_GRANTED, permissionGranted);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void createInitialFragment() {
		// Request the permission if it hasn't been granted yet
		if (!hasImagePermission()) {
			PermissionUtilsKt.INSTANCE.requestPermission(this, READ_IMAGES_PERMISSION, permissionLauncher, MultipleImagesPickWizardActivity::ignorePermissionResult);
		}
	}

	@Override
	protected boolean usesDetailLayout() {
		return isUseTwoPane();
	}

	/**
	 * Returning null satisfies the Kotlin Unit callback from Java; the request result itself
	 * arrives through permissionLauncher.
	 */
	private static Unit ignorePermissionResult(Boolean b){
		return null;
	}
}
