/*
 * Keeps an app-wide cache of car groups, requirements and the client's bonus, filled by refresh().
 * refresh() starts two independent calls whose answers may arrive in either order. The crew_groups
 * answer is parsed by readCrewGroups into fresh lists, which replace the old ones only after the
 * whole reply has parsed. The client-info answer, requested only while an auth token is stored,
 * sets the bonus fields. Groups hold the same Requirement objects that getAllRequirements returns,
 * so a checked flag set through either shows in both.
 */
package ru.zenrenix.tmtaxicaller.wrap;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.zenrenix.tmtaxicaller.api.ApiCaller;
import ru.zenrenix.tmtaxicaller.api.ApiConst;
import ru.zenrenix.tmtaxicaller.utils.StringUtils;

/**
 * Car groups and requirements of the current service, and the client's bonus. Empty until the
 * first refresh has answered.
 */
public class CrewCache
{
    private static final String CREW_GROUPS_COMMAND = "crew_groups";

    private static CrewCache mInstance;

    private Context mContext;
    private List<CrewGroup> mCrewGroups = new ArrayList<CrewGroup>();
    private List<Requirement> mAllRequirements = new ArrayList<Requirement>();
    private boolean mUseBonus = false;
    private boolean mHasBonus = false;
    private double mBonusValue = 0;

    private CrewCache(Context context)
    {
        mContext = context;
    }

    /**
     * The application context is kept so the singleton does not hold on to an Activity. Later
     * calls ignore their context argument.
     */
    public static synchronized CrewCache instance(Context context)
    {
        if (mInstance == null)
            mInstance = new CrewCache(context.getApplicationContext());
        return mInstance;
    }

    /**
     * Loads the car groups and requirements, and when signed in the client's bonus.
     */
    public void refresh()
    {
        // Sends no parameters. Only a successful reply with a data object changes the cached
        // lists.
        ApiCaller.callTaxiApi(mContext, "GET", CREW_GROUPS_COMMAND, null, new ApiCaller.ResultListener()
        {
            @Override
            public void onResult(int resultCode, JSONObject jObject)
            {
                if (resultCode == 0)
                {
                    try
                    {
                        readCrewGroups(jObject.getJSONObject(ApiConst.DATA_OBJECT));
                    }
                    catch (JSONException e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        });

        // Without a stored token the bonus fields keep their previous values.
        if (!StringUtils.isEmpty(new SettingsProvider(mContext).getAuthToken()))
        {
            ApiWrapper.getClientInfo(mContext, new ApiCaller.ResultListener()
            {
                @Override
                public void onResult(int resultCode, JSONObject jObject)
                {
                    if (resultCode == 0)
                    {
                        JSONObject data = jObject.optJSONObject(ApiConst.DATA_OBJECT);
                        mBonusValue = data.optDouble(ApiConst.BONUS_VALUE_FIELD, 0);
                        // True only when the use flag is set and the value is positive. For
                        // example, a flag of true with a value of 0 gives false.
                        mHasBonus = data.optBoolean(ApiConst.USE_BONUS_FIELD) && mBonusValue > 0;
                        // Overwritten on each successful refresh, replacing any value set earlier
                        // through setUseBonus.
                        mUseBonus = data.optBoolean(ApiConst.CLIENT_USE_BONUS_FIELD);
                    }
                }
            });
        }
    }

    private void readCrewGroups(JSONObject data) throws JSONException
    {
        // The map resolves each group's requirement ids while the groups are read.
        Map<Integer, Requirement> requirementsById = new HashMap<Integer, Requirement>();
        List<Requirement> allRequirements = new ArrayList<Requirement>();
        JSONArray props = data.getJSONArray(ApiConst.CREW_PROPS_ARRAY);
        for (int i = 0; i < props.length(); i++)
        {
            JSONObject prop = props.getJSONObject(i);
            Requirement requirement = new Requirement(prop.getInt(ApiConst.ID_FIELD), prop.getString(ApiConst.NAME_FIELD));
            requirementsById.put(requirement.getId(), requirement);
            allRequirements.add(requirement);
        }

        List<CrewGroup> crewGroups = new ArrayList<CrewGroup>();
        JSONArray groups = data.getJSONArray(ApiConst.CREW_GROUPS_ARRAY);
        for (int i = 0; i < groups.length(); i++)
        {
            JSONObject group = groups.getJSONObject(i);
            List<Requirement> requirements = new ArrayList<Requirement>();
            JSONArray ids = group.getJSONArray(ApiConst.CREW_PROPS_ARRAY);
            for (int j = 0; j < ids.length(); j++)
            {
                // Ids that match no requirement in the props array are dropped from the group.
                Requirement requirement = requirementsById.get(ids.getInt(j));
                if (requirement != null)
                    requirements.add(requirement);
            }
            crewGroups.add(new CrewGroup(group.getInt(ApiConst.ID_FIELD), group.getString(ApiConst.NAME_FIELD), requirements));
        }

        // Both lists are assigned only after both arrays have parsed, so a JSON error keeps the
        // previous lists whole. Every refresh creates new Requirement objects, so checked flags
        // start false again.
        mAllRequirements = allRequirements;
        mCrewGroups = crewGroups;
    }

    public List<CrewGroup> getCrewGroups()
    {
        return mCrewGroups;
    }

    public List<Requirement> getAllRequirements()
    {
        return mAllRequirements;
    }

    /**
     * Null for an unknown id.
     */
    public String getRequirementName(int id)
    {
        // A linear scan of the current list; the first requirement with a matching id wins.
        for (Requirement requirement : mAllRequirements)
        {
            if (requirement.getId() == id)
                return requirement.getName();
        }
        return null;
    }

    public boolean useBonus()
    {
        return mUseBonus;
    }

    public void setUseBonus(boolean value)
    {
        mUseBonus = value;
    }

    /**
     * True when the client may use the bonus and has some.
     */
    public boolean hasBonus()
    {
        return mHasBonus;
    }

    public double getBonusValue()
    {
        return mBonusValue;
    }

    public static class CrewGroup
    {
        private int mId;
        private String mName;
        private List<Requirement> mRequirements;

        private CrewGroup(int id, String name, List<Requirement> requirements)
        {
            mId = id;
            mName = name;
            mRequirements = requirements;
        }

        public int getId()
        {
            return mId;
        }

        public String getName()
        {
            return mName;
        }

        public List<Requirement> getRequirements()
        {
            return mRequirements;
        }
    }

    public static class Requirement
    {
        private int mId;
        private String mName;
        /**
         * Selection state lives on the shared Requirement object, so every group that lists this
         * requirement sees the same value.
         */
        private boolean mChecked = false;

        private Requirement(int id, String name)
        {
            mId = id;
            mName = name;
        }

        public int getId()
        {
            return mId;
        }

        public String getName()
        {
            return mName;
        }

        public boolean isChecked()
        {
            return mChecked;
        }

        public void setChecked(boolean checked)
        {
            mChecked = checked;
        }
    }
}
