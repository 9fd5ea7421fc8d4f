/*
 * Defines the fixed set of toolbar and overflow menu entries and how each becomes an Android
 * MenuItem. Each constant ties an FAINTENT subclass, an icon (either an FAIcon glyph or a drawable
 * resource), a title string resource, a menu id and a show-as-action mode. A static block at the
 * end indexes every constant by menu id so fromId can map a clicked item back to its constant.
 * addTo is the usual entry point: it resolves the title, adds the item with ordinal-based group
 * and order, and attaches the icon from getIcon, which prefers a custom drawable set through
 * setCustomIcon and otherwise builds and caches one. Title and drawable caches live on the enum
 * constant, so every screen in the process shares them.
 */
package com.ixsatra.app.ui.foundation;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.Menu;
import android.view.MenuItem;

import com.ixsatra.app.R;
import com.ixsatra.app.intents.FAINTENT;
import com.ixsatra.app.utils.FAIcon;

import java.util.HashMap;
import java.util.Map;

import unnamed.FAIconDrawable;
import androidx.core.view.MenuItemCompat;

public enum FAMenuItem
{

	SEARCH(
			MenuActionSearch.class,
			FAIcon.SEARCH,
			R.string.menu_search,
			R.id.menu_search,
			MenuItem.SHOW_AS_ACTION_ALWAYS
	),

	NEW_JOB(
			MenuActionJobNew.class,
			FAIcon.NEW_JOB,
			R.string.menu_new_job,
			R.id.menu_new_job,
			MenuItem.SHOW_AS_ACTION_ALWAYS
	),

	NEW_CUSTOMER(
			MenuActionCustomerNew.class,
			FAIcon.NEW_CUSTOMER,
			R.string.menu_new_customer,
			R.id.menu_new_customer,
			MenuItem.SHOW_AS_ACTION_ALWAYS
	),

	NEW_TASK(
			MenuActionTaskNew.class,
			FAIcon.NEW_TASK,
			R.string.menu_new_task,
			R.id.menu_new_task,
			MenuItem.SHOW_AS_ACTION_ALWAYS
	),

	/**
	 * Reuses NEW_TASK's glyph and title but has its own menu id and intent class, so fromId and
	 * intent handling can still tell the two apart.
	 */
	NEW_TASK_PLUS(
			MenuActionTaskPlusNew.class,
			FAIcon.NEW_TASK,
			R.string.menu_new_task,
			R.id.menu_new_task_plus,
			MenuItem.SHOW_AS_ACTION_ALWAYS
	),

	NEW_ITEM(
			MenuActionItemNew.class,
			FAIcon.NEW_ITEM,
			R.string.menu_new_item,
			R.id.menu_new_item,
			MenuItem.SHOW_AS_ACTION_ALWAYS
	),

	NEW_LOCATION(
			MenuActionLocationNew.class,
			FAIcon.NEW_MAPPING,
			R.string.menu_new_mapping,
			R.id.menu_new_mapping,
			MenuItem.SHOW_AS_ACTION_ALWAYS
	),

	NEW_ASSET(
			MenuActionAssetNew.class,
			FAIcon.NEW_ASSET,
			R.string.menu_new_asset,
			R.id.menu_new_asset,
			MenuItem.SHOW_AS_ACTION_ALWAYS
	),

	NEW_CONTACT(
			MenuActionContactNew.class,
			FAIcon.NEW_CONTACT,
			R.string.menu_new_contact,
			R.id.menu_new_contact,
			MenuItem.SHOW_AS_ACTION_ALWAYS
	),

	TIME(
			MenuActionTime.class,
			FAIcon.SCHEDULED,
			R.string.menu_time,
			R.id.menu_time,
			MenuItem.SHOW_AS_ACTION_ALWAYS
	),

	SWITCH_TO_MAP(
			MenuActionSwitchToMap.class,
			FAIcon.JOBS_MAPVIEW,
			R.string.menu_switch_to_map,
			R.id.menu_switch_to_map,
			MenuItem.SHOW_AS_ACTION_IF_ROOM
	),

	SWITCH_TO_OVERVIEW(
			MenuActionSwitchToOverview.class,
			FAIcon.JOBS_STANDARDVIEW,
			R.string.menu_switch_to_overview,
			R.id.menu_switch_to_overview,
			MenuItem.SHOW_AS_ACTION_IF_ROOM
	),

	/**
	 * The three map type entries share one glyph and are never placed in the action bar, so only
	 * their titles distinguish them in the overflow list.
	 */
	MAP_SET_TYPE_NORMAL(
			MenuActionMapSetTypeNormal.class,
			FAIcon.MAPPING,
			R.string.menu_map_set_normal,
			R.id.menu_map_set_normal,
			MenuItem.SHOW_AS_ACTION_NEVER
	),

	MAP_SET_TYPE_SATELLITE(
			MenuActionMapSetTypeSatellite.class,
			FAIcon.MAPPING,
			R.string.menu_map_set_satellite,
			R.id.menu_map_set_satellite,
			MenuItem.SHOW_AS_ACTION_NEVER
	),

	MAP_SET_TYPE_HYBRID(
			MenuActionMapSetTypeHybrid.class,
			FAIcon.MAPPING,
			R.string.menu_map_set_hybrid,
			R.id.menu_map_set_hybrid,
			MenuItem.SHOW_AS_ACTION_NEVER
	),

	JOB_ADD_ASSET(
			MenuActionJobAddAsset.class,
			FAIcon.NEW_ASSET,
			R.string.menu_job_add_asset,
			R.id.menu_job_add_asset,
			MenuItem.SHOW_AS_ACTION_NEVER
	),
	ACCOMPLISHED_LINK_ASSET(
			MenuActionAccomplishedLinkAsset.class,
			FAIcon.NEW_ASSET,
			R.string.menu_accomplished_link_asset,
			R.id.menu_accomplished_link_asset,
			MenuItem.SHOW_AS_ACTION_NEVER
	),

	ACCOMPLISHED_UNLINK_ASSET(
			MenuActionAccomplishedUnlinkAsset.class,
			FAIcon.ASSET,
			R.string.menu_accomplished_unlink_asset,
			R.id.menu_accomplished_unlink_asset,
			MenuItem.SHOW_AS_ACTION_NEVER
	),

	VIEW_WORKORDER(
			MenuActionViewWorkOrder.class,
			FAIcon.NOTES,
			R.string.menu_view_workorder,
			R.id.menu_view_workorder,
			MenuItem.SHOW_AS_ACTION_NEVER
	),

	SEND_WORKORDER(
			MenuActionSendWorkOrder.class,
			FAIcon.SEND_JOB,
			R.string.menu_send_workorder,
			R.id.menu_send_workorder,
			MenuItem.SHOW_AS_ACTION_NEVER
	),

	SEND_QUOTE(
			MenuActionSendQuote.class,
			FAIcon.SEND_JOB,
			R.string.menu_send_quote,
			R.id.menu_send_quote,
			MenuItem.SHOW_AS_ACTION_NEVER
	),

	SEND_ATTACHMENTS(
			MenuActionSendAttachments.class,
			FAIcon.SEND_ATTACHMENT,
			R.string.menu_send_attachments,
			R.id.menu_send_attachments,
			MenuItem.SHOW_AS_ACTION_NEVER
	),

	CLONE(
			MenuActionClone.class,
			FAIcon.CLONE,
			R.string.menu_clone,
			R.id.menu_clone,
			MenuItem.SHOW_AS_ACTION_IF_ROOM
	),

	JOB_MAKE(
			MenuActionJobMake.class,
			FAIcon.NEW_JOB,
			R.string.menu_job_make,
			R.id.menu_job_make,
			MenuItem.SHOW_AS_ACTION_IF_ROOM
	),

	JOB_VIEW(
			MenuActionJobView.class,
			FAIcon.JOB,
			R.string.menu_job_view,
			R.id.menu_job_view,
			MenuItem.SHOW_AS_ACTION_IF_ROOM
	),

	JOB_REASSIGN(
			MenuActionJobReassign.class,
			FAIcon.REASSIGN,
			R.string.menu_job_reassign,
			R.id.menu_job_reassign,
			MenuItem.SHOW_AS_ACTION_NEVER
	),

	JOB_DECLINE(
			MenuActionJobDecline.class,
			FAIcon.DECLINE,
			R.string.menu_job_decline,
			R.id.menu_job_decline,
			MenuItem.SHOW_AS_ACTION_NEVER
	),

	JOB_DELETE(
			MenuActionJobDelete.class,
			FAIcon.TRASH,
			R.string.menu_job_delete,
			R.id.menu_job_delete,
			MenuItem.SHOW_AS_ACTION_NEVER
	),

	JOB_CACHE_ATTACHMENTS(
			MenuActionJobCacheAttachments.class,
			FAIcon.DOWNLOAD_ATTACHMENTS,
			R.string.menu_job_cache_attachments,
			R.id.menu_job_cache_attachments,
			MenuItem.SHOW_AS_ACTION_NEVER
	),

	JOB_CLEAR_ATTACHMENTS(
			MenuActionJobCleanCache.class,
			FAIcon.DOWNLOAD_ATTACHMENTS,
			R.string.menu_job_clear_attachments,
			R.id.menu_job_clear_attachments,
			MenuItem.SHOW_AS_ACTION_NEVER
	),

	JOB_REMOVE_ASSET(
			MenuActionJobRemoveAsset.class,
			FAIcon.ASSET,
			R.string.menu_job_remove_asset,
			R.id.menu_job_remove_asset,
			MenuItem.SHOW_AS_ACTION_NEVER
	),

	JOB_LINK_CREW_MEMBER(
			MenuActionJobLinkCrewMember.class,
			FAIcon.ASSIGN,
			R.string.menu_job_link_crew,
			R.id.menu_job_link_crew,
			MenuItem.SHOW_AS_ACTION_NEVER
	),

	JOB_UNLINK_CREW_MEMBER(
			MenuActionJobUnlinkCrewMember.class,
			FAIcon.UNASSIGN,
			R.string.menu_job_unlink_crew,
			R.id.menu_job_unlink_crew,
			MenuItem.SHOW_AS_ACTION_NEVER
	),

	JOB_LINK_MYSELF(
			MenuActionJobLinkMySelf.class,
			FAIcon.ASSIGN,
			R.string.menu_job_link_myself,
			R.id.menu_job_link_myself,
			MenuItem.SHOW_AS_ACTION_NEVER
	),

	JOB_REMOVE_TASK(
			MenuActionJobRemoveTask.class,
			FAIcon.REMOVE,
			R.string.menu_job_remove_task,
			R.id.menu_job_remove_task,
			MenuItem.SHOW_AS_ACTION_NEVER
	),

	SYNC(
			MenuActionSync.class,
			FAIcon.SYNC,
			R.string.menu_sync,
			R.id.menu_sync,
			MenuItem.SHOW_AS_ACTION_ALWAYS
	),

	/**
	 * The only constant built with a drawable resource instead of an FAIcon glyph, so loadIcon
	 * takes its resource branch for it.
	 */
	OVERFLOW_MENU(
			MenuActionOverflowMenu.class,
			R.drawable.ic_overflow,
			R.string.menu_overflow,
			R.id.menu_overflow,
			MenuItem.SHOW_AS_ACTION_ALWAYS
	);

	/**
	 * Each empty FAINTENT subclass is a distinct class that a constant's intentClass points to, so
	 * the chosen action is identified by class rather than by any field.
	 */
	public static class MenuActionCustomerNew extends FAINTENT { }

	public static class MenuActionJobNew extends FAINTENT { }

	/**
	 * Filled by the static block at the end of the enum; if two constants had the same menu id,
	 * the later one would replace the earlier entry.
	 */
	private static final Map<Integer, FAMenuItem> itemsById = new HashMap<>();

	public static class MenuActionOverflowMenu extends FAINTENT { }

	public static class MenuActionTaskPlusNew extends FAINTENT { }

	public static class MenuActionSync extends FAINTENT { }

	public static class MenuActionSearch extends FAINTENT { }

	public static class MenuActionSwitchToMap extends FAINTENT { }

	public static class MenuActionSwitchToOverview extends FAINTENT { }

	public static class MenuActionMapSetTypeNormal extends FAINTENT { }

	public static class MenuActionMapSetTypeSatellite extends FAINTENT { }

	public static class MenuActionMapSetTypeHybrid extends FAINTENT { }

	public static class MenuActionLocationNew extends FAINTENT { }

	public static class MenuActionContactNew extends FAINTENT { }

	public static class MenuActionAssetNew extends FAINTENT { }

	public static class MenuActionItemNew extends FAINTENT { }

	public static class MenuActionTaskNew extends FAINTENT { }

	public static class MenuActionClone extends FAINTENT { }

	public static class MenuActionJobMake extends FAINTENT { }

	public static class MenuActionJobView extends FAINTENT { }

	public static class MenuActionJobReassign extends FAINTENT { }

	public static class MenuActionJobDelete extends FAINTENT { }

	public static class MenuActionJobDecline extends FAINTENT { }

	public static class MenuActionJobCacheAttachments extends FAINTENT { }

	public static class MenuActionJobCleanCache extends FAINTENT { }

	public static class MenuActionTime extends FAINTENT { }

	public static class MenuActionJobAddAsset extends FAINTENT { }

	public static class MenuActionJobRemoveAsset extends FAINTENT { }

	public static class MenuActionJobRemoveTask extends FAINTENT { }

	public static class MenuActionJobLinkCrewMember extends FAINTENT { }

	public static class MenuActionJobLinkMySelf extends FAINTENT { }

	public static class MenuActionJobUnlinkCrewMember extends FAINTENT { }

	public static class MenuActionAccomplishedUnlinkAsset extends FAINTENT { }

	public static class MenuActionAccomplishedLinkAsset extends FAINTENT { }

	public static class MenuActionViewWorkOrder extends FAINTENT { }

	/**
	 * The send actions extend one abstract base, so code can check for any send action with a
	 * single type test.
	 */
	public static class MenuActionSendWorkOrder
			extends MenuActionSend { }

	public static class MenuActionSendQuote
			extends MenuActionSend { }

	@SuppressWarnings("UnusedDeclaration")
	public static class MenuActionSendInvoice
			extends MenuActionSend { }

	public static class MenuActionSendAttachments
			extends MenuActionSend { }

	private static abstract class MenuActionSend extends FAINTENT { }
	
	/**
	 * Autoboxes the id and returns null for any id that no constant declares.
	 */
	public static FAMenuItem fromId(int id)
	{
		return itemsById.get(id);
	}

	/**
	 * Public and final, so callers read it directly to find the intent type for a clicked item.
	 */
	public final Class<? extends FAINTENT> intentClass;
	/**
	 * Null for constants built with a drawable resource; loadIcon uses this null check to pick the
	 * loading path.
	 */
	private final FAIcon icon;
	/**
	 * Zero for glyph constants; it is only read when icon is null.
	 */
	private final int iconResId;
	private final int titleResId;
	private final int menuId;
	/**
	 * Read only by isOverflowOnly and isAlwaysShown; addTo passes SHOW_AS_ACTION_ALWAYS instead of
	 * this value.
	 */
	private final int showAsAction;

	/**
	 * Lazily built and then kept for the life of the process, so the first Context passed to
	 * loadIcon decides its colour, padding and size.
	 */
	private Drawable iconDrawable;
	private String title;
	/**
	 * Once set true nothing resets it, so getIcon keeps returning customIconDrawable even if that
	 * drawable is null.
	 */
	private boolean hasCustomIcon;
	private Drawable customIconDrawable;

	FAMenuItem(
			final Class<? extends FAINTENT> intentClass,
			final FAIcon icon,
			final int titleResId,
			final int menuId,
			final int showAsAction
	)
	{
		this.intentClass = intentClass;
		this.titleResId = titleResId;

		iconResId = 0;
		this.icon = icon;
		this.menuId = menuId;
		this.showAsAction = showAsAction;
	}

	FAMenuItem(
			final Class<? extends FAINTENT> intentClass,
			final int iconResId,
			final int titleResId,
			final int menuId,
			final int showAsAction
	)
	{
		this.intentClass = intentClass;
		this.titleResId = titleResId;
		this.iconResId = iconResId;
		icon = null;
		this.menuId = menuId;
		this.showAsAction = showAsAction;
	}

	/**
	 * The title is looked up only on the first call and later calls reuse that string, even with a
	 * different Context. Group id and order are both the ordinal, so items appear in declaration
	 * order, e.g. SEARCH (0) before NEW_JOB (1).
	 */
	public MenuItem addTo(Context context, Menu menu)
	{
		if (title == null) {
			title = context.getString(titleResId);
		}

		final MenuItem menuItem = menu.add(getGroupId(), getMenuId(), getOrder(), title);
		menuItem.setIcon(getIcon(context));
		MenuItemCompat.setShowAsAction(menuItem, MenuItem.SHOW_AS_ACTION_ALWAYS);
		return menuItem;
	}

	public int getGroupId()
	{
		return ordinal();
	}


	/**
	 * A custom icon always wins over the built one; otherwise the cached or newly built drawable
	 * from loadIcon is returned.
	 */
	public Drawable getIcon(final Context context)
	{
		if (hasCustomIcon) {
			return customIconDrawable;
		} else {
			return loadIcon(context);
		}
	}


	/**
	 * Builds the drawable only once. Resource constants load iconResId without a theme; glyph
	 * constants get an FAIconDrawable coloured, padded and sized from the app resources, with
	 * dimensions truncated to whole pixels, e.g. 12.7 becomes 12.
	 */
	public Drawable loadIcon(final Context context)
	{
		if (iconDrawable == null) {
			//noinspection VariableNotUsedInsideIf
			if (icon == null) {
				//noinspection deprecation
				iconDrawable = context.getResources().getDrawable(iconResId);
			} else {
				// This local shadows the field of the same name and is only stored in the field
				// after it is fully configured.
				final FAIconDrawable iconDrawable = new FAIconDrawable(
						context,
						icon
				);
				final Resources resources = context.getResources();
				iconDrawable.setColor(resources.getColor(R.color.menu_icon));
				iconDrawable.setPadding((int) resources.getDimension(R.dimen.menu_icon_padding));
				iconDrawable.setSize((int) resources.getDimension(R.dimen.menu_icon_size));

				this.iconDrawable = iconDrawable;
			}
		}

		return iconDrawable;
	}

	public int getOrder()
	{
		return ordinal();
	}

	public int getMenuId()
	{
		return menuId;
	}

	public int getTitleResId()
	{
		return titleResId;
	}

	/**
	 * Items shown IF_ROOM make both this and isAlwaysShown return false.
	 */
	public boolean isOverflowOnly()
	{
		return showAsAction == MenuItem.SHOW_AS_ACTION_NEVER;
	}

	public boolean isAlwaysShown()
	{
		return showAsAction == MenuItem.SHOW_AS_ACTION_ALWAYS;
	}

	/**
	 * Affects every later getIcon call for this constant, since the enum constant is a single
	 * shared instance.
	 */
	public void setCustomIcon(Drawable customIconDrawable)
	{
		hasCustomIcon = true;
		this.customIconDrawable = customIconDrawable;
	}

	static {
		// Enum constants are built before static fields are initialized, so the constructors
		// cannot add to itemsById; the map is filled here once all constants exist.
		for (FAMenuItem item : values()) {
			itemsById.put(item.getMenuId(), item);
		}
	}
}
