/*
 * Shows a filterable list of apps, each with an icon loaded from its APK, its label, package, file
 * size and, when known, a version. setApps stores the full list and fills mDisplayApps through
 * filterApps; binding and the item count read only mDisplayApps. Each bind starts a
 * BackUpImageLoader and tags the icon view with the APK path so a late icon for a recycled row is
 * dropped. Row clicks report the bound package to the registered listener.
 */
package com.braribex.appshare;

import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class BackUpRecyclerAdapter extends RecyclerView.Adapter<BackUpRecyclerAdapter.VersionViewHolder>
{
    /**
     * Held by reference, so clearAllApps also empties the list the caller passed in; setApps must
     * run before filtering or clearing.
     */
    private ArrayList<AppInfo> mAppNames;
    ArrayList<AppInfo> mDisplayApps = new ArrayList<AppInfo>();
    PackageManager mPackageManager;
    /**
     * Version details by package name; binding reads it without a null check, so it must be
     * assigned before the first bind.
     */
    Map<String, AppInfo> mBackedPackageInfo;
    OnItemClickListener clickListener;
    /**
     * Packages whose rows show the indicator; null means no row shows it.
     */
    List<String> mPackageNames;

    @Override
    public VersionViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View itemView = LayoutInflater.
                from(viewGroup.getContext()).
                inflate(R.layout.list_item, viewGroup, false);

        return new VersionViewHolder(itemView);
    }

    public void setApps(ArrayList<AppInfo> appNames)
    {
        mAppNames = appNames;
        // An empty query shows every app and refreshes the view.
        filterApps("");
    }

    public void clearAllApps()
    {
        mAppNames.clear();
        mDisplayApps.clear();
        notifyDataSetChanged();
    }

    public void filterApps(String query)
    {
        mDisplayApps.clear();
        if(TextUtils.isEmpty(query))
        {
            mDisplayApps.addAll(mAppNames);
        } else
        {
            for(AppInfo info : mAppNames)
            {
                String name = info.mName.toLowerCase();
                String pack = info.mPackage.toLowerCase();
                // Case-insensitive substring match on label or package: the query chr matches the
                // label Chrome and the package com.android.chrome.
                if(name.contains(query.toLowerCase()) || pack.contains(query.toLowerCase()))
                    mDisplayApps.add(info);
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(VersionViewHolder viewHolder, int position) {
        AppInfo app = mDisplayApps.get(position);
        viewHolder.mPackage = app.mPackage;
        // The tag and the hidden icon must be set before the loader starts; the loader shows the
        // view only if the tag still equals this path.
        viewHolder.mAppIcon.setTag(app.mApkPath);
        viewHolder.mAppIcon.setVisibility(View.INVISIBLE);
        new BackUpImageLoader(viewHolder.mAppIcon, app.mApkPath, mPackageManager).execute();

        if(null != mPackageNames && mPackageNames.contains(app.mPackage))
        {
            viewHolder.mSystemAppInd.setVisibility(View.VISIBLE);
        } else
        {
            viewHolder.mSystemAppInd.setVisibility(View.INVISIBLE);
        }
        viewHolder.mPackageName.setText(app.mPackage);
        viewHolder.mAppName.setText(app.mName);
        long size;
        String sizeText = "";
        if (null != app.mApkPath)
        {
            // The file length is read once and cached in the item; a missing file gives 0, which
            // is cached too.
            if (app.mSize == -1)
            {
                File apk = new File(app.mApkPath);
                size = apk.length();
                app.mSize = size;
            } else
            {
                size = app.mSize;
            }
            // Integer division truncates: 3,500,000 bytes is 3417 KB and shows 3 MB, 500,000 bytes
            // shows 488 KB, and 800 bytes falls to 0 KB and is shown in bytes.
            size /= 1024;
            long mega = size / 1024;
            if (mega > 0)
            {
                sizeText = "Size: " + mega + " MB";
            } else
            {
                if (size > 0)
                {
                    sizeText = "Size: " + size + " KB";
                } else
                {
                    sizeText = "Size: " + app.mSize + " bytes";
                }
            }
        }

        // The version comes from this map, not from the item; with no entry for the package only
        // the size is shown.
        AppInfo info = mBackedPackageInfo.get(app.mPackage);
        if(null != info)
        {
            viewHolder.mVersion.setText("v: " + info.mVersionName + " ("+info.mVersionCode+") | " + sizeText);
        } else
        {
            viewHolder.mVersion.setText(sizeText);
        }
    }

    @Override
    public int getItemCount() {
        return null == mDisplayApps ? 0 : mDisplayApps.size();
    }

    class VersionViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener
    {
        public TextView mAppName;
        public TextView mPackageName;
        public ImageView mAppIcon;
        public String mPackage;
        public TextView mSystemAppInd;
        public TextView mVersion;
        public VersionViewHolder(View itemView)
        {
            super(itemView);
            mAppName = itemView.findViewById(R.id.app_name);
            mPackageName = itemView.findViewById(R.id.package_name);
            mAppIcon = itemView.findViewById(R.id.app_icon);
            mSystemAppInd = itemView.findViewById(R.id.system_app_indicator);
            mVersion = itemView.findViewById(R.id.version);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v)
        {
            // getAdapterPosition gives NO_POSITION while the row is being removed or rebound; the
            // package is the one last bound to this holder.
            clickListener.onItemClick(v, getAdapterPosition(), mPackage);
        }
    }

    public void setOnItemClickListener(final OnItemClickListener itemClickListener) {
        this.clickListener = itemClickListener;
    }

    public interface OnItemClickListener {
        public void onItemClick(View view, int position, String pack);
    }
}
