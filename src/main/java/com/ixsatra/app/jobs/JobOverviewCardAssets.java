/*
 * Shows the assets of the time slot held in Selected.selectedTimeSlot inside the job overview. The
 * constructor calls inflateCard, which inflates lo_jo_assets into this card, attaches the base
 * class's shared click listener and then calls updateAssets. updateAssets picks one of three
 * renderings from the asset count: hideAssetsCard for none, bindAssetDetails for exactly one and
 * showAssetCount for more. Every view lookup goes through getCardView, so until inflateCard has
 * stored the view these methods change nothing. The rendering reflects the static selection at
 * call time, so updateAssets has to run again whenever the selection changes.
 */
package com.ixsatra.app.jobs;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixsatra.app.R;
import com.ixsatra.app.data.Selected;
import com.ixsatra.app.data.models.Asset;
import com.ixsatra.app.data.models.Job;
import com.ixsatra.app.data.models.Location;
import com.ixsatra.app.data.models.Model;
import com.ixsatra.app.data.models.TimeSlot;
import com.ixsatra.app.utils.StringUtils;
import com.ixsatra.app.utils.UIUtils;

import java.util.List;
import java.util.Objects;

public final class JobOverviewCardAssets extends JobOverviewCardBase {

    public JobOverviewCardAssets(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Inflation runs after super so the base fields are already set, including the click
        // listener that inflateCard attaches.
        inflateCard(context);
    }

    @Override
    public final CardId getCardId() {
        return CardId.CARD_ASSETS;
    }

    /**
     * Hide the asset details when there is no selected time slot or it has no assets.
     */
    public final void hideAssetsCard() {
        View cv = this.getCardView();
        if (cv != null) {
            // Only the inner group is hidden and the card itself stays in the layout;
            // bindAssetDetails makes the group visible again.
            ViewGroup v = (ViewGroup) cv.findViewById(R.id.jo_assets_inner);
            if (v != null) {
                v.setVisibility(GONE);
            }
        }
    }

    public void inflateCard(Context context) {
        // Inflating with this as the root adds the layout's views to this card, and the stored
        // view is what every later findViewById lookup searches.
        this.setCardView(RelativeLayout.inflate(context, R.layout.lo_jo_assets, this));
        View cv = this.getCardView();
        if (cv != null) {
            cv.setOnClickListener(this.getOnClickListener());
        }
        // The first render happens during construction, using whatever time slot is selected at
        // that moment.
        this.updateAssets();
    }

    /**
     * Update the card's view with the assets of the selected time slot: a single asset shows its
     * details, several assets show their count and no assets hide the details.
     */
    public void updateAssets() {
        List<Asset> assets = null;
        // The selection is read on each call and never kept in a field, so every update follows
        // the current selection.
        TimeSlot timeSlot = Selected.selectedTimeSlot;
        if (timeSlot != null) {
            assets = timeSlot.getAssets();
        }
        // Zero covers a missing time slot as well as a slot whose asset list is null or empty, so
        // all of these reach hideAssetsCard.
        int numAssets = 0;
        if (assets != null) {
            numAssets = assets.size();
        }

        // For example, a slot with 3 assets takes the default branch and calls showAssetCount(3),
        // while a slot with 1 asset binds that asset's details.
        switch (numAssets) {
            case 0:
                this.hideAssetsCard(); //there is no time slot selected OR it has no assets
                break;

            case 1:
                Asset asset = null;
                if (assets != null) {
                    asset = assets.get(0);
                }
                // A one-element list whose element is null leaves the views as they were.
                if (asset != null) {
                    this.bindAssetDetails(asset);
                }
                break;

            default:
                this.showAssetCount(numAssets);
                break;
        }
    }

    /**
     * Show the details of a single asset, and its location when it differs from the job's.
     *
     * @param asset - the asset that will give the data for the view.
     */
    private void bindAssetDetails(Asset asset) {
        TextView tv;
        ViewGroup v;

        View cv = this.getCardView();
        if (cv != null) {
            v = cv.findViewById(R.id.jo_assets_inner);
            if (v != null) {
                // The group is shown again because hideAssetsCard may have hidden it on an earlier
                // update with no assets.
                v.setVisibility(VISIBLE);
            }
        }

        cv = this.getCardView();
        tv = null;
        if (cv != null) {
            tv = cv.findViewById(R.id.jo_assets_title);
        }
        if (tv != null) {
            // The title is reset to the singular label because showAssetCount writes the count
            // text into this same view.
            tv.setText(this.getContext().getString(R.string.asset));
        }

        cv = this.getCardView();
        tv = null;
        if (cv != null) {
            tv = cv.findViewById(R.id.jo_assets_name);
        }
        if (tv != null) {
            tv.setText(asset.getName());
            UIUtils.Companion.hideIfEmpty(tv);
        }

        cv = this.getCardView();
        tv = null;
        if (cv != null) {
            tv = cv.findViewById(R.id.jo_assets_serial);
        }
        if (tv != null) {
            tv.setText(asset.getSerialNumber());
            cv = this.getCardView();
            v = null;
            if (cv != null) {
                v = cv.findViewById(R.id.jo_assets_serial_inner);
            }
            if (v != null) {
                // The serial text is always set, but its row is shown only when the serial number
                // is not blank; for example, a serial made only of spaces hides the row.
                v.setVisibility(UIUtils.Companion.toVisibility(StringUtils.isNotBlank(asset.getSerialNumber())));
            }
        }

        cv = this.getCardView();
        tv = null;
        if (cv != null) {
            tv = cv.findViewById(R.id.jo_assets_area);
        }
        if (tv != null) {
            tv.setText(asset.getArea());
            cv = this.getCardView();
            v = null;
            if (cv != null) {
                v = cv.findViewById(R.id.jo_assets_area_inner);
            }
            if (v != null) {
                // The area row follows the same rule as the serial row and is shown only for a
                // non-blank area.
                v.setVisibility(UIUtils.Companion.toVisibility(StringUtils.isNotBlank(asset.getArea())));
            }
        }

        Model jobLoc = null;
        Job job = Selected.selectedJob;
        if (job != null) {
            jobLoc = job.getLocation();
        }
        Location assetLoc = asset.getLocation();

        // The location block is shown only when the asset has a location whose uuid differs from
        // the job's. Objects.equals treats two null uuids as equal: a job without a location next
        // to an asset location that has a uuid shows the block, while both uuids being null hides
        // it.
        if (assetLoc != null && !Objects.equals(assetLoc.getUuid(), jobLoc != null ? jobLoc.getUuid() : null)) {
            cv = this.getCardView();
            if (cv != null) {
                v = cv.findViewById(R.id.jo_location_inner);
                if (v != null) {
                    v.setVisibility(VISIBLE);
                }
            }

            TextView locName = null;
            cv = this.getCardView();
            if (cv != null) {
                locName = cv.findViewById(R.id.jo_location_name);
            }
            if (locName != null) {
                locName.setText(assetLoc.getName());
                UIUtils.Companion.hideIfEmpty(locName);

            }

            TextView locAddress = null;
            cv = this.getCardView();
            if (cv != null) {
                locAddress = cv.findViewById(R.id.jo_location_address);
            }
            if (locAddress != null) {
                // The address parts are joined with a comma and a space.
                locAddress.setText(assetLoc.getFormattedAddress(", "));
                UIUtils.Companion.hideIfEmpty(locAddress);
            }

            // Coordinates are shown only when the location opts into lat/lng and has a value. The
            // else branch hides the row so that coordinates from a previously bound asset do not
            // remain.
            if (assetLoc.isUseLatLng() && assetLoc.getLatLng() != null) {
                cv = this.getCardView();
                if (cv != null) {
                    v = cv.findViewById(R.id.jo_location_lat_lng);
                    if (v != null) {
                        v.setVisibility(VISIBLE);
                    }
                }

                cv = this.getCardView();
                if (cv != null) {
                    tv = cv.findViewById(R.id.jo_location_latitude);
                    if (tv != null) {
                        tv.setText(String.valueOf(assetLoc.getLat().doubleValue()));
                    }
                }

                cv = this.getCardView();
                if (cv != null) {
                    tv = cv.findViewById(R.id.jo_location_longitude);
                    if (tv != null) {
                        tv.setText(String.valueOf(assetLoc.getLng().doubleValue()));
                    }
                }
            } else {
                cv = this.getCardView();
                if (cv != null) {
                    v = cv.findViewById(R.id.jo_location_lat_lng);
                    if (v != null) {
                        v.setVisibility(GONE);
                    }
                }
            }
        } else {
            // Reached when the asset has no location or shares the job's location uuid.
            cv = this.getCardView();
            if (cv != null) {
                v = cv.findViewById(R.id.jo_location_inner);
                if (v != null) {
                    v.setVisibility(GONE);
                }
            }
        }
    }

    /**
     * Show the number of assets of the selected time slot instead of the details of a single
     * asset.
     *
     * @param numAssets - the number of assets that are linked to the time slot.
     */
    private void showAssetCount(int numAssets) {
        TextView tv;
        ViewGroup v;
        // The count is passed twice: once to pick the plural form and once as the format argument.
        String s = this.getResources().getQuantityString(R.plurals.number_of_assets, numAssets, numAssets);

        // The single-asset rows are hidden so that details from a previously bound asset are not
        // shown beside the count.
        View cv = this.getCardView();
        if (cv != null) {
            tv = cv.findViewById(R.id.jo_assets_name);
            if (tv != null) {
                tv.setVisibility(GONE);
            }
        }

        cv = this.getCardView();
        if (cv != null) {
            v = cv.findViewById(R.id.jo_assets_serial_inner);
            if (v != null) {
                v.setVisibility(GONE);
            }
        }

        cv = this.getCardView();
        if (cv != null) {
            v = cv.findViewById(R.id.jo_location_inner);
            if (v != null) {
                v.setVisibility(GONE);
            }
        }

        cv = this.getCardView();
        if (cv != null) {
            v = cv.findViewById(R.id.jo_assets_area_inner);
            if (v != null) {
                v.setVisibility(GONE);
            }
        }

        cv = this.getCardView();
        tv = null;
        if (cv != null) {
            tv = cv.findViewById(R.id.jo_assets_title);
        }
        if (tv != null) {
            // The count text replaces the title; bindAssetDetails restores the singular label the
            // next time exactly one asset is bound.
            tv.setText(s);
        }
    }
}
