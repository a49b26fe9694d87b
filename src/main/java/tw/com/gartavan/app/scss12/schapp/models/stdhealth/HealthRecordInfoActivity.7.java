package tw.com.gartavan.app.scss12.schapp.models.stdhealth;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.github.mikephil.charting.charts.LineChart;

import callback.ApiCallback2;
import tw.com.ischool.ntpc.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

import base.BaseActivity;

public class HealthRecordInfoActivity extends BaseActivity implements ApiCallback2 {

    /**
     * Non-static inner class, so each adapter keeps a reference to its enclosing activity. The raw
     * Adapter type lets one adapter return four unrelated holder types.
     */
    public class HealthRecordAdapter extends RecyclerView.Adapter {
        private final LayoutInflater inflater;

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

            // View types map to layouts as 1 → chart, 2 → body test, 3 → injury. Any other value,
            // including 0 or an unknown type, falls through to the header, so a new type needs its
            // own branch here.
            if (viewType == 1) {
                // attachToRoot is false because the RecyclerView attaches the row itself. Passing
                // parent still gives the inflated root its layout params.
                View inflate = inflater.inflate(R.layout.item_health_record_info_wh, parent, false);
                return new ChartViewHolder(inflate);
            } else if (viewType == 3) {
                View inflate = inflater.inflate(R.layout.item_std_health_2, parent, false);
                return new InjuryViewHolder(inflate);
            } else if (viewType == 2) {
                View inflate = inflater.inflate(R.layout.item_health_record_info_bodytest, parent, false);
                return new BodyTestViewHolder(inflate);
            } else {
                View inflate = inflater.inflate(R.layout.item_health_record_info_header, parent, false);
                return new HeaderViewHolder(inflate);
            }
        }

        /**
         * Holds every summary block (sight, BMI, height/weight, body test, preventive care, swim)
         * in one row. Every id below must exist in item_health_record_info_header, or the field is
         * null.
         */
        class HeaderViewHolder extends RecyclerView.ViewHolder {

            LinearLayout layout, sightBlock, whBlock, bodyTestBlock, stdHealthBlock, swimBlock;
            CardView bmiCard;

            ImageView whEnter, bodyTestEnter, stdHealthEnter, swimImage;

            // 視力block
            AlleTextView grade, saveRank, swimRank, sightDate;
            LinearLayout sightData;

            // BMI block
            AlleTextView bmi, bmiStatus;

            // 身高體重block
            ImageView whRemind;
            AlleTextView whDate, height, compareHeight, weight, compareWeight;

            // 預防保健block
            AlleTextView stdHealthCount, stdHealthCountInner, stdHealthCountOuter;

            // 游泳block
            AlleTextView swim;

            // 暫無資料
            AlleTextView sightNoData;

            HeaderViewHolder(@NonNull View itemView) {
                super(itemView);
                layout = itemView.findViewById(R.id.layout);

                sightBlock = itemView.findViewById(R.id.linear_block_sight);
                whBlock = itemView.findViewById(R.id.linear_block_wh);
                bodyTestBlock = itemView.findViewById(R.id.linear_block_bodytest);
                stdHealthBlock = itemView.findViewById(R.id.linear_block_stdhealth);
                swimBlock = itemView.findViewById(R.id.linear_block_swim);
                bmiCard = itemView.findViewById(R.id.card_bmi_status);

                whEnter = itemView.findViewById(R.id.img_wh_enter);
                bodyTestEnter = itemView.findViewById(R.id.img_bodytest_enter);
                stdHealthEnter = itemView.findViewById(R.id.img_stdhealth_enter);
                swimImage = itemView.findViewById(R.id.img_swim);

                // 視力block
                grade = itemView.findViewById(R.id.tv_grade);
                sightDate = itemView.findViewById(R.id.tv_sight_date);
                sightData = itemView.findViewById(R.id.linear_sight_data);

                // BMI block
                bmi = itemView.findViewById(R.id.tv_bmi);
                bmiStatus = itemView.findViewById(R.id.tv_bmi_status);

                // 身高體重block
                whRemind = itemView.findViewById(R.id.img_wh_remind);
                whDate = itemView.findViewById(R.id.tv_wh_date);
                height = itemView.findViewById(R.id.tv_height);
                compareHeight = itemView.findViewById(R.id.tv_compare_height);
                weight = itemView.findViewById(R.id.tv_weight);
                compareWeight = itemView.findViewById(R.id.tv_compare_weight);

                // 預防保健block
                stdHealthCount = itemView.findViewById(R.id.tv_stdhealth_count);
                stdHealthCountInner = itemView.findViewById(R.id.tv_stdhealth_count_inner);
                stdHealthCountOuter = itemView.findViewById(R.id.tv_stdhealth_count_outer);

                // 游泳block
                swim = itemView.findViewById(R.id.tv_swim);
                swimRank = itemView.findViewById(R.id.tv_swim_rank);
                saveRank = itemView.findViewById(R.id.tv_save_rank);

                // 暫無資料
                sightNoData = itemView.findViewById(R.id.tv_sight_nodata);

                // Runs once per holder, not per bind. A recycled header keeps whatever visibility
                // a later bind sets. This call also throws if tv_sight_date is missing from the
                // layout.
                sightDate.setVisibility(View.GONE);
            }

        }

        class BodyTestViewHolder extends RecyclerView.ViewHolder {
            AlleTextView tvDegree;
            LinearLayout blockBodyTestContainer;

            BodyTestViewHolder(@NonNull View itemView) {
                super(itemView);
                // Ids are resolved within this row's own layout, so reusing linear_block_bodytest
                // from the header layout does not clash.
                blockBodyTestContainer = itemView.findViewById(R.id.linear_block_bodytest);
                tvDegree = itemView.findViewById(R.id.tv_degree);
            }
        }

        class ChartViewHolder extends RecyclerView.ViewHolder {
            AlleTextView tvEvaluate;
            LineChart lineChart;
            LinearLayout blockWhContainer;
            RelativeLayout chartContainer;

            ChartViewHolder(@NonNull View itemView) {
                super(itemView);
                tvEvaluate = itemView.findViewById(R.id.tv_evaluate);
                lineChart = itemView.findViewById(R.id.lineChart);
                // linear_block_wh is also resolved only inside item_health_record_info_wh,
                // separate from the header's view of the same id.
                blockWhContainer = itemView.findViewById(R.id.linear_block_wh);
                chartContainer = itemView.findViewById(R.id.relative_chart);
            }
        }


        /**
         * Reuses the item_std_health_2 row layout. The constructor trims that layout down for this
         * screen.
         */
        class InjuryViewHolder extends RecyclerView.ViewHolder {
            RelativeLayout leftBaseLine;
            LinearLayout innerStatusBg, outerStatusBg, bodyStateBg, photoLayout, photo;
            LinearLayout placeLayout;
            LinearLayout bodyPartsLayout;
            LinearLayout injuryStatusLayout;
            LinearLayout temperatureLayout;
            LinearLayout memoLayout;
            LinearLayout rootLayout, symptomBg, notiLayout, contentLayout;
            View underBaseLine;
            ImageView sickImage, enterImage;
            AlleTextView name, time, place, bodyParts, injuryStatus, innerStatus, outerStatus, bodyState, sign, symptom, temperature, leaveTime, memo, replyUser, parAttention, parNoti, noRest;

            InjuryViewHolder(@NonNull View itemView) {
                super(itemView);

                name = itemView.findViewById(R.id.tv_name);
                time = itemView.findViewById(R.id.tv_time);
                place = itemView.findViewById(R.id.tv_place);
                bodyParts = itemView.findViewById(R.id.tv_bodyparts);
                injuryStatus = itemView.findViewById(R.id.tv_injury_status);
                symptom = itemView.findViewById(R.id.tv_msymptom);
                temperature = itemView.findViewById(R.id.tv_temperture);
                leaveTime = itemView.findViewById(R.id.tv_leavetime);
                memo = itemView.findViewById(R.id.tv_memo);
                sickImage = itemView.findViewById(R.id.img_sick);
                placeLayout = itemView.findViewById(R.id.linear_place);
                bodyPartsLayout = itemView.findViewById(R.id.linear_bodyparts);
                injuryStatusLayout = itemView.findViewById(R.id.linear_injury_status);
                temperatureLayout = itemView.findViewById(R.id.linear_temperture);
                memoLayout = itemView.findViewById(R.id.linear_memo);
                sign = itemView.findViewById(R.id.tv_sign);
                // rootLayout is the view with id layout inside this row, not the header's layout
                // field.
                rootLayout = itemView.findViewById(R.id.layout);
                innerStatusBg = itemView.findViewById(R.id.innerStatusBgView);
                outerStatusBg = itemView.findViewById(R.id.outerStatusBgView);
                photoLayout = itemView.findViewById(R.id.linear_photo_layout);
                photo = itemView.findViewById(R.id.linear_photo);
                symptomBg = itemView.findViewById(R.id.tv_msymptom_bgView);
                bodyStateBg = itemView.findViewById(R.id.bodyStateBgView);
                notiLayout = itemView.findViewById(R.id.linear_noti);
                leftBaseLine = itemView.findViewById(R.id.leftBaseLine);
                innerStatus = itemView.findViewById(R.id.innerStatus);
                outerStatus = itemView.findViewById(R.id.outerStatus);
                bodyState = itemView.findViewById(R.id.tv_bodyState);
                replyUser = itemView.findViewById(R.id.replyUser);
                parAttention = itemView.findViewById(R.id.tv_par_attention);
                parNoti = itemView.findViewById(R.id.tv_par_noti);
                noRest = itemView.findViewById(R.id.tv_no_rest);
                enterImage = itemView.findViewById(R.id.img_enter);
                underBaseLine = itemView.findViewById(R.id.underBaseLine);
                contentLayout = itemView.findViewById(R.id.linear_contentLayout);


                // These defaults are applied once at creation, before any binding: the student
                // name, sick icon, sign, parent notices, no-rest tag, enter arrow and bottom line
                // are hidden, and the left line is shown. Every view touched here must exist in
                // item_std_health_2, or construction throws.
                name.setVisibility(View.GONE);
                sickImage.setVisibility(View.GONE);
                leftBaseLine.setVisibility(View.VISIBLE);
                sign.setVisibility(View.GONE);
                parNoti.setVisibility(View.GONE);
                notiLayout.setVisibility(View.GONE);
                noRest.setVisibility(View.GONE);
                parAttention.setVisibility(View.GONE);
                enterImage.setVisibility(View.GONE);
                underBaseLine.setVisibility(View.GONE);
            }
        }
    }

}
