/*
 * Order part for the crew options: the chosen crew group, the checked requirements and bonus use.
 * setup, called from the constructor, loads the groups, all requirements and the bonus flags from
 * CrewCache and selects the first group. The editor marks requirements checked, and
 * updateActiveRequirements turns those marks into ids. toString builds the summary from the group
 * name, a bonus line and the requirement names, and isVisible decides per mode whether the part is
 * shown.
 */
package ru.zenrenix.tmtaxicaller.domain;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.tmtaxicaller.R;
import ru.zenrenix.tmtaxicaller.api.ApiConst;
import ru.zenrenix.tmtaxicaller.gui.forms.CrewInfoEditor;
import ru.zenrenix.tmtaxicaller.gui.forms.TaxiCallerActivity;
import ru.zenrenix.tmtaxicaller.utils.StringUtils;
import ru.zenrenix.tmtaxicaller.wrap.CrewCache;

public class OrderedCrewInfo extends OrderPart {
	/**
	 * Ids of requirements chosen for the order; replaced wholesale by updateActiveRequirements or
	 * setActiveRequirementsIds.
	 */
	private List<Integer> mActiveRequirementIds = new ArrayList<Integer>();

	private List<CrewCache.Requirement> mAllRequirements;
	private List<CrewCache.CrewGroup> mCrewGroups;
	private boolean mGroupsAdded = false;
	private boolean mServicesAdded = false;
	private int mServicesCount = 0;
	private int mCurrentGroupIndex = -1;
	private Integer mCurrentGroupId = null;
	private boolean mUseBonus = false;
	private boolean mHasBonus = false;
	@SuppressLint("UseSparseArrays")
	public OrderedCrewInfo(Context context, Order order) {
		super(context, order);
		setup();
	}

	@Override
	public String getTitle() {
		return mContext.getString(this.hasValue() ? R.string.crewInfoTitle : R.string.emptyCrewInfoTitle);
	}

	@Override
	public boolean hasSummary() {
		return true;
	}

	public Integer getCurrentCrewGroupId() {
		return this.mCurrentGroupId;
	}

	public void setActiveRequirementsIds(List<Integer> requirementIds) {
		// Stores the caller's list itself, so later changes to it show up here.
		this.mActiveRequirementIds = requirementIds;
	}

	public List<Integer> getActiveRequirementIds() {
		return mActiveRequirementIds;
	}

	public void updateActiveRequirements() {
		List<Integer> result = new ArrayList<Integer>();
		List<CrewCache.Requirement> requirements;
		// With a selected group only that group's requirements count; otherwise the flat list of
		// all requirements is scanned. The check marks live on the CrewCache requirement objects.
		if (this.mCurrentGroupIndex != -1) {
			requirements = this.mCrewGroups.get(this.mCurrentGroupIndex).getRequirements();
			for (CrewCache.Requirement requirement : requirements) {
				if (requirement.isChecked())
					result.add(requirement.getId());
			}
		}
		else {
			requirements = this.mAllRequirements;
			for (CrewCache.Requirement requirement : requirements) {
				if (requirement.isChecked())
					result.add(requirement.getId());
			}
		}
		this.mActiveRequirementIds = result;
	}

	@Override
	public boolean isVisible() {
		boolean result = false;
		OrderState orderState;
		switch (mMode) {
			case Card:
				// Because && binds tighter than ||, having a bonus makes the card visible on its
				// own. Otherwise it needs more than one group or some requirement, and a lone
				// group must carry requirements.
				result = mGroupsAdded && mServicesAdded
					&& (this.mCrewGroups.size() > 1 || hasRequirements())
					&& (this.mCrewGroups.size() != 1 || this.mCrewGroups.get(0).getRequirements().size() != 0)
					|| this.mHasBonus;
				break;
			case Group:
				orderState = mOrder.getState();
				// In an order group the part shows only while the order runs and has not reached
				// calc_completed, with the same rule that a single group needs requirements.
				result = mGroupsAdded && mServicesAdded
					&& orderState.isInProcess()
					&& !orderState.getCode().equals(ApiConst.CALC_COMPLETED_ORDER_STATE)
					&& ((this.mCrewGroups.size() > 0 || hasRequirements()) && (this.mCrewGroups.size() != 1 || this.mCrewGroups.get(0).getRequirements().size() != 0));
				break;
			default:
				result = mGroupsAdded && mServicesAdded
					&& this.mCrewGroups.size() > 0
					&& (this.mCrewGroups.size() > 1
					|| (this.mMode == Mode.Card? hasRequirements() : this.mCrewGroups.get(0).getRequirements().size() > 0));
				break;
		}
		return result;
	}

	private boolean hasRequirements() {
		// True as soon as any group has requirements; only when none does is the list of all
		// requirements checked, so no groups and an empty list give false.
		boolean result = true;
		for (CrewCache.CrewGroup crewGroup : this.mCrewGroups) {
			if (crewGroup.getRequirements().size() > 0)
				return result;
		}
		result = mAllRequirements.size() > 0;
		return result;
	}

	private void setup() {
		this.mCrewGroups = CrewCache.instance(mContext).getCrewGroups();
		this.mAllRequirements = CrewCache.instance(mContext).getAllRequirements();
		// Defaults to the first group, so a selection exists whenever groups do.
		this.mCurrentGroupIndex = mCrewGroups.size() > 0 ? 0 : -1;
		this.mCurrentGroupId = (mCurrentGroupIndex != -1) ? this.mCrewGroups.get(mCurrentGroupIndex).getId() : null;

		this.mGroupsAdded = true;
		this.mServicesAdded = true;
		this.mUseBonus = CrewCache.instance(mContext).useBonus();
		this.mHasBonus = CrewCache.instance(mContext).hasBonus();
	}

	@Override
	public int getImageResource() {
		return R.drawable.ic_settings;
	}

	@Override
	public boolean hasValue() {
		return true;
	}

	@Override
	public String toString() {
		// A group name is shown only when there was a choice, that is, more than one group.
		final String currentGroup = mCrewGroups.size() > 1 ? mCrewGroups.get(this.mCurrentGroupIndex).getName() : null;
		final StringUtils.Builder result = new StringUtils.Builder()
				.addLineIfNotEmpty(currentGroup);

		if(mUseBonus && mHasBonus) {
			result.addLineIfNotEmpty(mContext.getString(R.string.useBonus));
		}

		for (Integer requirementId : mActiveRequirementIds) {
			result.addLineIfNotEmpty(CrewCache.instance(mContext).getRequirementName(requirementId));
		}

		return result.build();
	}

	public List<CrewCache.CrewGroup> getCrewGroups() {
		return mCrewGroups;
	}

	@Override
	protected void setupView(View view) {
		super.setupView(view);
		setupEditorOpen(view);
	}

	private void setupEditorOpen(View view) {
		if (mMode == Mode.Card)
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					((TaxiCallerActivity) OrderedCrewInfo.this.mContext).showDialog(new CrewInfoEditor(OrderedCrewInfo.this.mOrder));
				}
			});
	}

	public void setCurrentGroupId(int crewGroupId) {
		int index = 0;
		for (CrewCache.CrewGroup crewGroup : this.mCrewGroups) {
			// There is no break, so with duplicate ids the last match wins; an unknown id leaves
			// the index unchanged while the id is still stored.
			if (crewGroup.getId() == crewGroupId) this.mCurrentGroupIndex = index;
			index++;
		}
		if (this.mCurrentGroupIndex == this.mCrewGroups.size()) this.mCurrentGroupIndex = -1;
		this.mCurrentGroupId = crewGroupId;
	}

	public void setUseBonus(boolean value) {
		mUseBonus = value;
		// Also written to CrewCache, which setup reads back through useBonus for the next
		// instance.
		CrewCache.instance(mContext).setUseBonus(value);
	}

	public List<CrewCache.Requirement> getAllRequirements() {
		return mAllRequirements;
	}
}
