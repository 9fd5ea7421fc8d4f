/*
 * Binds the activity_location_picker layout to typed view references. inflate builds the view tree
 * and passes its root to bind. bind looks up ten required child views by id in a fixed order and
 * calls the private constructor only when every one is found. The first id that is not found is
 * reported in a NullPointerException. The constructor keeps the root and exposes seven of the
 * views as public final fields, so callers reach views through the binding rather than by id.
 */
package com.ixsatra.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentContainerView;

import com.ixsatra.app.R;
import com.github.clans.fab.FloatingActionButton;
import com.google.android.material.appbar.AppBarLayout;

import androidx.viewbinding.ViewBindings;

public final class ActivityLocationPickerBinding {
  /**
   * The inflated layout root, cast to ConstraintLayout in bind and returned unchanged by getRoot.
   */
  private final ConstraintLayout rootView;

  public final ImageView firstImage;

  public final ImageView secondImage;

  public final FloatingActionButton addButton;

  public final ImageView thirdImage;

  public final Toolbar toolbar;

  public final ImageButton firstButton;

  public final ImageButton secondButton;

  /**
   * Private, so it is reached only from bind after every lookup has succeeded; this is why each
   * public field is non-null once a binding exists.
   */
  private ActivityLocationPickerBinding(@NonNull ConstraintLayout rootView,
      @NonNull AppBarLayout appBar, @NonNull FragmentContainerView container,
      @NonNull ImageView firstImage, @NonNull ImageView secondImage,
      @NonNull FloatingActionButton addButton, @NonNull FragmentContainerView mapContainer,
      @NonNull ImageView thirdImage, @NonNull Toolbar toolbar, @NonNull ImageButton firstButton,
      @NonNull ImageButton secondButton) {
    this.rootView = rootView;
    this.firstImage = firstImage;
    this.secondImage = secondImage;
    this.addButton = addButton;
    this.thirdImage = thirdImage;
    this.toolbar = toolbar;
    this.firstButton = firstButton;
    this.secondButton = secondButton;
  }

  /**
   * Returns the same root view that was passed to bind.
   */
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * With no parent, the root is neither attached anywhere nor given layout params from a parent.
   */
  @NonNull
  public static ActivityLocationPickerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityLocationPickerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The view is always inflated with attachToRoot false and added by hand afterwards.
    // LayoutInflater returns the parent instead of the layout root when it attaches, and bind
    // needs the layout root itself.
    View root = inflater.inflate(R.layout.activity_location_picker, parent, false);
    // With attachToParent true and a null parent, this call throws NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityLocationPickerBinding bind(@NonNull View rootView) {
    // Holds the id of the lookup in progress, so after a break it names exactly the view that was
    // missing.
    int id;
    // Labeled block: any failed lookup breaks out to the error code below it. The return inside is
    // reached only when all ten views are found.
    missingId: {
      id = R.id.app_bar;
      // ViewBindings.findChildViewById searches rootView's descendants for the id and yields null
      // when none matches.
      AppBarLayout appBar = ViewBindings.findChildViewById(rootView, id);
      if (appBar == null) {
        break missingId;
      }

      id = R.id.container;
      FragmentContainerView container = ViewBindings.findChildViewById(rootView, id);
      if (container == null) {
        break missingId;
      }

      id = R.id.first_image;
      ImageView firstImage = ViewBindings.findChildViewById(rootView, id);
      if (firstImage == null) {
        break missingId;
      }

      // Lookups run in declaration order, so only the first absent id is ever reported. For
      // example, if both second_image and toolbar are missing, the message names second_image.
      id = R.id.second_image;
      ImageView secondImage = ViewBindings.findChildViewById(rootView, id);
      if (secondImage == null) {
        break missingId;
      }

      id = R.id.add_button;
      FloatingActionButton addButton = ViewBindings.findChildViewById(rootView, id);
      if (addButton == null) {
        break missingId;
      }

      id = R.id.map_container;
      FragmentContainerView mapContainer = ViewBindings.findChildViewById(rootView, id);
      if (mapContainer == null) {
        break missingId;
      }

      id = R.id.third_image;
      ImageView thirdImage = ViewBindings.findChildViewById(rootView, id);
      if (thirdImage == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.first_button;
      ImageButton firstButton = ViewBindings.findChildViewById(rootView, id);
      if (firstButton == null) {
        break missingId;
      }

      id = R.id.second_button;
      ImageButton secondButton = ViewBindings.findChildViewById(rootView, id);
      if (secondButton == null) {
        break missingId;
      }

      // The cast requires the layout's root element to be a ConstraintLayout; any other root type
      // throws ClassCastException here.
      return new ActivityLocationPickerBinding((ConstraintLayout) rootView, appBar, container,
          firstImage, secondImage, addButton, mapContainer, thirdImage, toolbar, firstButton,
          secondButton);
    }
    // getResourceName turns the numeric id into its full package:type/name form. A missing
    // toolbar, for example, yields a message ending in ":id/toolbar".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
