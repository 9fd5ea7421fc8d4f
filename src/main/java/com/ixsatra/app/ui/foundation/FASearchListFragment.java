/*
 * A list fragment that adds search handlers and a barcode scanner that starts only after camera
 * permission is granted. requestCameraPermission hands the launcher and a rationale callback to
 * PermissionUtilsKt; the launcher's result goes to onCameraPermissionResult, and a grant on either
 * path starts the scanner for a REQUEST_BARCODE_READ result. onResume restores the saved search
 * text or collapses the search field.
 */
package com.ixsatra.app.ui.foundation;

import android.Manifest;
import android.content.Intent;

import com.ixsatra.app.utils.StringUtils;
import com.ixsatra.app.utils.permissions.PermissionUtilsKt;

import me.dm7.barcodescanner.zxing.sample.ScannerActivity;

import androidx.activity.result.contract.ActivityResultContracts.RequestPermission;
import androidx.activity.result.ActivityResultLauncher;
import kotlin.Unit;

public abstract class FASearchListFragment extends FAListFragment
{
	/**
	 * Registered in a field initializer because the activity result API requires registration
	 * before the fragment reaches the started state.
	 */
	private final ActivityResultLauncher<String> scannerPermissionLauncher =
			registerForActivityResult(new RequestPermission(), isGranted -> onCameraPermissionResult(isGranted));


	public FASearchListFragment()
	{
	}

	/**
	 * A denial with no rationale to show leads to the denied dialog; a denial that still allows a
	 * rationale does nothing here.
	 */
	private void onCameraPermissionResult(final Boolean isGranted)
	{
		if (isGranted) {
			launchScanner();
		} else if (!shouldShowRequestPermissionRationale( Manifest.permission.CAMERA)){
			PermissionUtilsKt.INSTANCE.showPermissionDeniedDialog(
					requireContext(),
					FASearchListFragment::onCameraDenied
			);
		}
	}

	/**
	 * Returns null for the Kotlin Unit callback; closing the denied dialog has no further effect.
	 */
	private static Unit onCameraDenied()
	{
		return null;
	}

	private Unit handleRationalePermissionResult(Boolean isGranted)
	{
		if (isGranted) {
			launchScanner();
		}

		return null;
	}

	private void launchScanner()
	{
		final Intent intent = new Intent(getActivity(), ScannerActivity.class);
		startActivityForResult(
				intent,
				FAActivity.REQUEST_BARCODE_READ
		);
	}

	@Override
	protected void registerIntentReceivers()
	{
		super.registerIntentReceivers();

		registerSearchHandlers();
	}

	protected String getSearchQuery()
	{
		return transientState.searchText;
	}

	public void requestCameraPermission()
	{
		PermissionUtilsKt.INSTANCE.requestPermission(
				getContext(),
				Manifest.permission.CAMERA,
				scannerPermissionLauncher,
				this::handleRationalePermissionResult
		);
	}


	@Override
	public void onResume()
	{
		// Runs before super.onResume and is skipped in compact layouts or when no FAActivity is
		// attached.
		if (getFaActivity() != null && !isCompactLayout()) {
			final String searchQuery = getSearchQuery();

			if (!StringUtils.isBlank(searchQuery)) {
				getFaActivity().searchWithDelay(searchQuery);
			} else {
				getFaActivity().collapseSearch();
			}
		}

		super.onResume();
	}
}
