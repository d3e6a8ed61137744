/*
 * Builds the side menu from the parallel arrays SideMenuActivity.sideMenuString and
 * SideMenuActivity.resourceId, leaving out index 5, and shows it through a SideMenuListAdapter. A
 * tap turns the visible row back into its array index and parses it into a SIDEMENUITEMS value. It
 * then runs that item's action: a screen, a points popup, a toast or a send-mail intent.
 * Afterwards it closes the slide-out and finishes the host activity. The host must be a
 * SideMenuActivity, because the click handler casts getActivity() to it.
 */
package org.valvator.thrill;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MenuFragment extends ListFragment {

       final int ADD_CONTENT_MENU = 1;




    @Override
     public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        ArrayList<HashMap<String, String>> menuItems = new ArrayList<HashMap<String, String>>();

        // index 5 is left out of the side menu list
        for(int i=0 ; i<SideMenuActivity.sideMenuString.length ; i++){

            if(i!=5){
                // Each row is a string-only map with "title" and "resource" keys, which the
                // adapter is given as its data.
                HashMap<String, String> map = new HashMap<String, String>();

                String sideMenuItem = SideMenuActivity.sideMenuString[i];

                map.put("title", sideMenuItem);
                // The resource id is concatenated to "" because the map holds only strings, so the
                // number is stored as its decimal text.
                map.put("resource", ""+SideMenuActivity.resourceId[i] );

                menuItems.add(map);
            }
            
        }

        // listType is a static field on SideMenuListAdapter, and it is assigned here before the
        // adapter is constructed.
        SideMenuListAdapter.listType = SideMenuListAdapter.CUSTOMLISTTYPE.SIDEMENULIST;
        SideMenuListAdapter adapter = new SideMenuListAdapter(CommonAppData.context, menuItems);

        setListAdapter(adapter);

        getListView().setBackgroundColor(CommonAppData.sideMenuColor);
        // A transparent cache hint stops the list from painting a solid color behind its rows
        // while it scrolls over the custom background.
        getListView().setCacheColorHint(Color.parseColor("#00000000")); // transparent

        getListView().setDivider(new ColorDrawable(Color.parseColor("#ad6262")));
        // The height is in pixels, so the divider is two pixels thick.
        getListView().setDividerHeight(2);
    }



    /**
     * The action runs first, then the slide-out closes and the activity finishes. This happens for
     * every item, including STORE, whose return only leaves actionSideOptionSelection.
     */
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        actionSideOptionSelection(position);
        ( (SideMenuActivity)getActivity() ).getSlideoutHelper().close();
        getActivity().finish();
    }



    /**
     * position is the visible row. Rows at or after 5 sit one place earlier than their array
     * index, so for example row 5 becomes index 6, while row 4 stays index 4.
     */
    public void actionSideOptionSelection(int position){


        // skip the hidden item at index 5
        if(position>=5) position += 1;



        // Any index that parses to an item with no case here falls to default and does nothing.
        SideMenuActivity.SIDEMENUITEMS item = SideMenuActivity.parseSideMenuItem(position);

        switch(item){
            case THRILL_HOME:

                CommonAppData.sendActionToFlurry("home button selected", "side menu");
                CommonAppData.openThrillUserStream();

                break;
            case CONNECTIONS:

                CommonAppData.sendActionToFlurry("connection button selected", "side menu");
                CommonAppData.openConnections();

                break;
            case PROFILE:

                CommonAppData.sendActionToFlurry("profile button selected", "side menu");
                openProfileView();

                break;
            case ADD_CONTENT:

                 CommonAppData.sendActionToFlurry("add content button selected", "side menu");
                 openOptionMenuForAddContent();

                 break;
            case POINTS:

                 CommonAppData.sendActionToFlurry("points button selected", "side menu");
                 showPoints();

                break;
            case STORE:

                 CommonAppData.sendActionToFlurry("store button selected", "side menu");
                 // STORE only shows a toast and opens nothing.
                 Toast.makeText(CommonAppData.context, "Our Store is opening soon!", Toast.LENGTH_SHORT).show();
                 return;


            case FEEDBACK:

                CommonAppData.sendActionToFlurry("feedback button selected", "side menu");
                open_mail_for_feedback();
                break;

            case INVITE_A_FRIEND:

                 CommonAppData.sendActionToFlurry("invite friends button selected", "side menu");
                 open_mail_for_Invite_Friend();

                 break;

            default:
                 break;
        }


    }


    public void showPoints(){

        // Action number 0 with the POINTS_EXPLANATION type code starts the points popup in its
        // explanation mode.
        final int actionnum = 0;
        final int actiontype = PointsPopUpData.POINTSPOPUPTYPE.POINTS_EXPLANATION.getCode();
        PointsPopUpData.Start_Points_popup(actionnum, actiontype);
    }


    public void openOptionMenuForAddContent() {

        Intent optionMenuIntent = new Intent(getActivity(), UploadActivity.class);
        startActivity(optionMenuIntent);
    }



     public void openProfileView() {

        Intent profileIntent = new Intent(getActivity(), ProfileView.class);
        // With CLEAR_TOP, if a ProfileView is already in the task, the activities above it are
        // removed and that instance is brought forward instead of a new one being stacked.
        profileIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                |Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(profileIntent);

    }



     public void open_mail_for_feedback() {
        String To_address[] = { "feedback@mail.example" };
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        // This asks for every activity that takes a plain-text ACTION_SEND by default. The loop
        // keeps the last one whose package ends in ".gm" or whose class name contains "mail". If
        // none matches, the intent stays implicit and the system resolves it.
        List<ResolveInfo> matches = CommonAppData.packageManager
                .queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        ResolveInfo best = null;
        // prefer the last mail client found
        for (final ResolveInfo info : matches)
            if (info.activityInfo.packageName.endsWith(".gm")
                    || info.activityInfo.name.toLowerCase().contains("gmail")
                    || info.activityInfo.name.toLowerCase().contains("mail"))
                best = info;
        if (best != null)
            intent.setClassName(best.activityInfo.packageName,
                    best.activityInfo.name);
        // The started intent carries text/plain, the type the match above was found with.
        intent.setType("text/plain");
        // The body is empty and the recipient is fixed, so the user only writes the message.
        intent.putExtra(Intent.EXTRA_TEXT, "");
        intent.putExtra(Intent.EXTRA_EMAIL, To_address);
        intent.putExtra(Intent.EXTRA_SUBJECT, "Thrill Feedback");
        startActivity(intent);



    }

    public void open_mail_for_Invite_Friend() {

        // This uses the same client choice as the feedback mail, but sets no EXTRA_EMAIL, so the
        // user fills in the recipients.
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        List<ResolveInfo> matches = CommonAppData.packageManager
                .queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        ResolveInfo best = null;
        for (final ResolveInfo info : matches)
            if (info.activityInfo.packageName.endsWith(".gm")
                    || info.activityInfo.name.toLowerCase().contains("gmail")
                    || info.activityInfo.name.toLowerCase().contains("mail"))
                best = info;
        if (best != null)
            intent.setClassName(best.activityInfo.packageName,
                    best.activityInfo.name);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, "");
        intent.putExtra(Intent.EXTRA_SUBJECT, "Welcome to Thrill!!!");
        startActivity(intent);

    }

}
