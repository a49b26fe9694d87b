package tw.com.gartavan.app.scss12.schapp.models.ipoint_new;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import model.UserProfile;
import tw.com.ischool.ntpc.R;

/** The points screens' header: whose points they are (name, school or class) and the balance. */
public class IpointPubTop extends Fragment {

    /** The signed-in user's header. */
    public static IpointPubTop newInstance(String role, UserProfile user, String point, Context context, String bgColor, String textColor) {
        String name = user == null ? "" : user.getName();
        String sub = user == null ? "" : user.getSchoolName();
        return create(role, name, sub, point, bgColor, textColor);
    }

    /** The header of the student the user acts for. */
    public static IpointPubTop newPermitInstance(String role, String name, String subName, String accountRole, String schno,
                                                 Integer userId, String point, String bgColor, String textColor) {
        return create(role, name, subName, point, bgColor, textColor);
    }

    private static IpointPubTop create(String role, String name, String sub, String point, String bgColor, String textColor) {
        Bundle args = new Bundle();
        args.putString("role", role);
        args.putString("name", name);
        args.putString("sub_name", sub);
        args.putString("point", point);
        args.putString("bg_color", bgColor);
        args.putString("text_color", textColor);
        IpointPubTop top = new IpointPubTop();
        top.setArguments(args);
        return top;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_ipoint_pub_top, container, false);
        Bundle args = getArguments() == null ? new Bundle() : getArguments();
        view.setBackgroundColor(Color.parseColor(args.getString("bg_color", "#ecf8f8")));
        ((TextView) view.findViewById(R.id.tv_name)).setText(args.getString("name", ""));
        ((TextView) view.findViewById(R.id.tv_sub_name)).setText(args.getString("sub_name", ""));
        TextView point = view.findViewById(R.id.tv_point);
        point.setText(String.format("%s點", args.getString("point", "0")));
        point.setTextColor(Color.parseColor(args.getString("text_color", "#05b2ab")));
        return view;
    }
}
