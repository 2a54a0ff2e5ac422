/*
 * Binds a list whose rows are groups of up to three NearEntity entries, drawing each group as
 * three cells that are as tall as a third of the screen width. getView inflates the row layout
 * once, caches every cell's child views in a ViewHolder, then on each bind hides all optional
 * parts before filling the cells that have an entity. drawAudioLayout wires a cell's voice button
 * to one VoiceNear player held by the adapter, and to the static mPreUrl naming the clip most
 * recently started. Because rows are recycled, getView first detaches the player from this row's
 * audio layouts, and drawAudioLayout re-attaches it when the row again shows the tracked clip.
 */
package com.caltatec.near.adapter;

import android.app.Activity;
import android.graphics.drawable.AnimationDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.conts.IntPools;
import com.entity.NearEntity;
import com.selnerel.view.AsyncImageView;
import com.caltatec.R;
import com.caltatec.ScreenManager;
import com.caltatec.chat.factory.VoiceNear;
import com.util.ClickHelper;
import com.util.Phone;
import com.obrora.list.PullToRefreshView;

import java.util.ArrayList;

/**
 * Rows are groups, not entities: getCount counts inner lists. For example, seven entities grouped
 * as [3, 3, 1] give three rows, and the last row fills only its first cell.
 */
public class NearAdapter extends BaseAdapter implements PullToRefreshView.PinnedHeaderAdapter {
    /**
     * Outer list has one entry per row. Only the first three entries of each inner list are drawn,
     * and a null entry leaves its cell blank.
     */
    private ArrayList<ArrayList<NearEntity>> mNewItems;
    private LayoutInflater mInflater;

    private Activity mAct;
    private int mWidth;
    /**
     * Scratch field reused for each child in initLayoutParam, so afterwards it holds only the last
     * child's parameters.
     */
    private android.widget.LinearLayout.LayoutParams mParam;

    public NearAdapter(Activity mAct, ArrayList<ArrayList<NearEntity>> mList) {
        this.mAct = mAct;
        mNewItems = mList;
        mInflater = LayoutInflater.from(mAct);

        // each row holds three cells, so a cell's height is a third of the screen width
        mWidth = Phone.getPhone(mAct).getWidth();
        // Integer division: a 1080-pixel-wide screen gives 360, and so does 1081.
        mWidth /= 3;
    }

    /**
     * Only the reference is swapped. The list redraws from the new data once notifyDataSetChanged
     * is called on the adapter.
     */
    public void setListData(ArrayList<ArrayList<NearEntity>> items) {
        mNewItems = items;
    }

    @Override
    public int getCount() {
        // A null list shows as zero rows instead of failing.
        return mNewItems == null ? 0 : mNewItems.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the whole group of entities for the row, not a single NearEntity.
        return mNewItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids follow row order and change whenever the data is
        // regrouped.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.near_user_item, parent, false);
            holder = new ViewHolder();

            // Cell heights are set only when a row is first inflated; recycled rows keep the
            // height they were given then.
            initLayoutParam((LinearLayout) convertView);

            // The row root must be a LinearLayout whose children 0, 1 and 2 are the three cells;
            // cell n shows entity n of the group.
            LinearLayout mView1 = (LinearLayout) convertView;

            View mView1_1 = mView1.getChildAt(0);
            holder.mAvatar1 = (AsyncImageView) mView1_1.findViewById(R.id.mNearHead);
            holder.mNearHotIcon1 = (ImageView) mView1_1.findViewById(R.id.mNearHotIcon);
            holder.mNearVideoIcon1 = (ImageView) mView1_1.findViewById(R.id.mNearVideoIcon);
            holder.mNearSex1 = (ImageView) mView1_1.findViewById(R.id.mNearSex);
            holder.mNearDes1 = (TextView) mView1_1.findViewById(R.id.mNearDes);

            View mView1_2 = mView1.getChildAt(1);
            holder.mAvatar2 = (AsyncImageView) mView1_2.findViewById(R.id.mNearHead);
            holder.mNearHotIcon2 = (ImageView) mView1_2.findViewById(R.id.mNearHotIcon);
            holder.mNearVideoIcon2 = (ImageView) mView1_2.findViewById(R.id.mNearVideoIcon);
            holder.mNearSex2 = (ImageView) mView1_2.findViewById(R.id.mNearSex);
            holder.mNearDes2 = (TextView) mView1_2.findViewById(R.id.mNearDes);

            View mView1_3 = mView1.getChildAt(2);
            holder.mAvatar3 = (AsyncImageView) mView1_3.findViewById(R.id.mNearHead);
            holder.mNearHotIcon3 = (ImageView) mView1_3.findViewById(R.id.mNearHotIcon);
            holder.mNearVideoIcon3 = (ImageView) mView1_3.findViewById(R.id.mNearVideoIcon);
            holder.mNearSex3 = (ImageView) mView1_3.findViewById(R.id.mNearSex);
            holder.mNearDes3 = (TextView) mView1_3.findViewById(R.id.mNearDes);

            holder.mVip1 = (ImageView) mView1_1.findViewById(R.id.mVip);
            holder.mVip2 = (ImageView) mView1_2.findViewById(R.id.mVip);
            holder.mVip3 = (ImageView) mView1_3.findViewById(R.id.mVip);

            holder.mNearShadow1 = mView1_1.findViewById(R.id.mNearShadow);
            holder.mNearShadow2 = mView1_2.findViewById(R.id.mNearShadow);
            holder.mNearShadow3 = mView1_3.findViewById(R.id.mNearShadow);

            holder.mNearAudioLayout1 = (RelativeLayout) mView1_1.findViewById(R.id.mNearAudioLayout);
            holder.mNearAudioLayout2 = (RelativeLayout) mView1_2.findViewById(R.id.mNearAudioLayout);
            holder.mNearAudioLayout3 = (RelativeLayout) mView1_3.findViewById(R.id.mNearAudioLayout);

            // The holder rides on the row view, so recycled rows skip the findViewById lookups.
            convertView.setTag(holder);
        }
        else {
            holder = (ViewHolder) convertView.getTag();
        }

        // A recycled row may still show the previous row's audio controls, so all three are hidden
        // first. If the player still points at one of these layouts, that link is cleared so the
        // player does not update a view now showing another entity. drawAudioLayout restores the
        // link if this row holds the tracked clip.
        holder.mNearAudioLayout1.setVisibility(View.GONE);
        holder.mNearAudioLayout2.setVisibility(View.GONE);
        holder.mNearAudioLayout3.setVisibility(View.GONE);
        if (mVoiceTool != null && (mVoiceTool.mPreLayout == holder.mNearAudioLayout1
                || mVoiceTool.mPreLayout == holder.mNearAudioLayout2
                || mVoiceTool.mPreLayout == holder.mNearAudioLayout3)) {
            mVoiceTool.mPreLayout = null;
        }

        holder.mNearVideoIcon1.setVisibility(View.GONE);
        holder.mNearVideoIcon2.setVisibility(View.GONE);
        holder.mNearVideoIcon3.setVisibility(View.GONE);

        holder.mNearShadow1.setVisibility(View.GONE);
        holder.mNearShadow2.setVisibility(View.GONE);
        holder.mNearShadow3.setVisibility(View.GONE);

        holder.mVip1.setVisibility(View.GONE);
        holder.mVip2.setVisibility(View.GONE);
        holder.mVip3.setVisibility(View.GONE);

        // INVISIBLE rather than GONE keeps the avatar's space in the cell layout while the cell is
        // empty.
        holder.mAvatar1.setVisibility(View.INVISIBLE);
        holder.mAvatar2.setVisibility(View.INVISIBLE);
        holder.mAvatar3.setVisibility(View.INVISIBLE);

        // Hot icon, sex icon and description are reset per cell just before that cell is filled;
        // cells 2 and 3 get the same reset ahead of their own blocks.
        holder.mNearHotIcon1.setVisibility(View.GONE);

        holder.mNearSex1.setVisibility(View.INVISIBLE);
        holder.mNearDes1.setVisibility(View.INVISIBLE);

        // The size check handles a short last group; with one entity, cells 2 and 3 stay as reset
        // above.
        if (mNewItems.get(position).size() > 0) {
            NearEntity mEntity = mNewItems.get(position).get(0);
            if (mEntity != null) {
                holder.mNearShadow1.setVisibility(View.VISIBLE);
                holder.mAvatar1.setVisibility(View.VISIBLE);
                holder.mAvatar1.setDefaultImageResource(R.drawable.no_avatar_2x);
                holder.mAvatar1.setUrl(mEntity.face_url);

                // Sex 1 and 2 pick the two gender icons; any other value leaves the icon invisible
                // from the reset.
                switch (mEntity.sex) {
                    case 1:
                        holder.mNearSex1.setVisibility(View.VISIBLE);
                        holder.mNearSex1.setImageResource(R.drawable.boy_2x);
                        break;
                    case 2:
                        holder.mNearSex1.setVisibility(View.VISIBLE);
                        holder.mNearSex1.setImageResource(R.drawable.girl_2x);
                        break;
                    default:
                        break;
                }

                holder.mNearDes1.setVisibility(View.VISIBLE);
                holder.mNearDes1.setText(mEntity.want_title);
                // The uid is stored as the view's tag, and the listener reads it from the clicked
                // view to build the address of the profile page it opens.
                holder.mAvatar1.setTag(mEntity.uid);
                holder.mAvatar1.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        ScreenManager.showWeb(mAct, "http://mapi.near.example/home/index?uid=" + v.getTag().toString(),
                                null, false);
                    }
                });

                // The VIP badge appears only when its background is an AnimationDrawable. With any
                // other background it stays hidden even for a VIP, and the frame animation is
                // restarted on every bind.
                if (mEntity.is_vip == 1) {
                    if (holder.mVip1.getBackground() instanceof AnimationDrawable) {
                        holder.mVip1.setVisibility(View.VISIBLE);
                        AnimationDrawable mFrameAnim = (AnimationDrawable) holder.mVip1.getBackground();
                        mFrameAnim.start();
                    }
                }

                if (mEntity.is_hot == 1) {
                    holder.mNearHotIcon1.setVisibility(View.VISIBLE);
                }

                if (mEntity.is_videoauth == 1) {
                    holder.mNearVideoIcon1.setVisibility(View.VISIBLE);
                }

                // A null or empty voice_url leaves the audio controls hidden from the reset above.
                if (!TextUtils.isEmpty(mEntity.voice_url)) {
                    drawAudioLayout(holder.mNearAudioLayout1, mEntity);
                }
            }
        }

        holder.mNearHotIcon2.setVisibility(View.GONE);
        holder.mNearSex2.setVisibility(View.INVISIBLE);
        holder.mNearDes2.setVisibility(View.INVISIBLE);
        // Second cell: same steps as the first, using entity index 1.
        if (mNewItems.get(position).size() > 1) {
            NearEntity mEntity = mNewItems.get(position).get(1);
            if (mEntity != null) {
                holder.mNearShadow2.setVisibility(View.VISIBLE);
                holder.mAvatar2.setVisibility(View.VISIBLE);
                holder.mAvatar2.setDefaultImageResource(R.drawable.no_avatar_2x);
                holder.mAvatar2.setUrl(mEntity.face_url);

                switch (mEntity.sex) {
                    case 1:
                        holder.mNearSex2.setVisibility(View.VISIBLE);
                        holder.mNearSex2.setImageResource(R.drawable.boy_2x);
                        break;
                    case 2:
                        holder.mNearSex2.setVisibility(View.VISIBLE);
                        holder.mNearSex2.setImageResource(R.drawable.girl_2x);
                        break;
                    default:
                        break;
                }

                holder.mNearDes2.setVisibility(View.VISIBLE);
                holder.mNearDes2.setText(mEntity.want_title);

                holder.mAvatar2.setTag(mEntity.uid);
                holder.mAvatar2.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        ScreenManager.showWeb(mAct, "http://mapi.near.example/home/index?uid=" + v.getTag().toString(),
                                null, false);
                    }
                });

                if (mEntity.is_vip == 1) {
                    if (holder.mVip2.getBackground() instanceof AnimationDrawable) {
                        holder.mVip2.setVisibility(View.VISIBLE);
                        AnimationDrawable mFrameAnim = (AnimationDrawable) holder.mVip2.getBackground();
                        mFrameAnim.start();
                    }
                }

                if (mEntity.is_hot == 1) {
                    holder.mNearHotIcon2.setVisibility(View.VISIBLE);
                }

                if (mEntity.is_videoauth == 1) {
                    holder.mNearVideoIcon2.setVisibility(View.VISIBLE);
                }

                if (!TextUtils.isEmpty(mEntity.voice_url)) {
                    drawAudioLayout(holder.mNearAudioLayout2, mEntity);
                }
            }
        }

        holder.mNearHotIcon3.setVisibility(View.GONE);
        holder.mNearSex3.setVisibility(View.INVISIBLE);
        holder.mNearDes3.setVisibility(View.INVISIBLE);
        // Third cell: same steps, using entity index 2.
        if (mNewItems.get(position).size() > 2) {
            NearEntity mEntity = mNewItems.get(position).get(2);
            if (mEntity != null) {
                holder.mNearShadow3.setVisibility(View.VISIBLE);
                holder.mAvatar3.setVisibility(View.VISIBLE);
                holder.mAvatar3.setDefaultImageResource(R.drawable.no_avatar_2x);
                holder.mAvatar3.setUrl(mEntity.face_url);

                switch (mEntity.sex) {
                    case 1:
                        holder.mNearSex3.setVisibility(View.VISIBLE);
                        holder.mNearSex3.setImageResource(R.drawable.boy_2x);
                        break;
                    case 2:
                        holder.mNearSex3.setVisibility(View.VISIBLE);
                        holder.mNearSex3.setImageResource(R.drawable.girl_2x);
                        break;
                    default:
                        break;
                }

                holder.mNearDes3.setVisibility(View.VISIBLE);
                holder.mNearDes3.setText(mEntity.want_title);
                holder.mAvatar3.setTag(mEntity.uid);
                holder.mAvatar3.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        ScreenManager.showWeb(mAct, "http://mapi.near.example/home/index?uid=" + v.getTag().toString(),
                                null, false);
                    }
                });

                if (mEntity.is_vip == 1) {
                    if (holder.mVip3.getBackground() instanceof AnimationDrawable) {
                        holder.mVip3.setVisibility(View.VISIBLE);
                        AnimationDrawable mFrameAnim = (AnimationDrawable) holder.mVip3.getBackground();
                        mFrameAnim.start();
                    }
                }

                if (mEntity.is_hot == 1) {
                    holder.mNearHotIcon3.setVisibility(View.VISIBLE);
                }

                if (mEntity.is_videoauth == 1) {
                    holder.mNearVideoIcon3.setVisibility(View.VISIBLE);
                }

                if (!TextUtils.isEmpty(mEntity.voice_url)) {
                    drawAudioLayout(holder.mNearAudioLayout3, mEntity);
                }
            }
        }

        return convertView;
    }

    /**
     * Caches one set of views per cell; the trailing digit is the cell number, 1 to 3, matching
     * child index 0 to 2.
     */
    static class ViewHolder {
        AsyncImageView mAvatar1;
        AsyncImageView mAvatar2;
        AsyncImageView mAvatar3;

        ImageView mNearHotIcon1;
        ImageView mNearVideoIcon1;
        ImageView mNearSex1;
        TextView mNearDes1;

        ImageView mNearHotIcon2;
        ImageView mNearVideoIcon2;
        ImageView mNearSex2;
        TextView mNearDes2;

        ImageView mNearHotIcon3;
        ImageView mNearVideoIcon3;
        ImageView mNearSex3;
        TextView mNearDes3;

        ImageView mVip1;
        ImageView mVip2;
        ImageView mVip3;

        RelativeLayout mNearAudioLayout1;
        RelativeLayout mNearAudioLayout2;
        RelativeLayout mNearAudioLayout3;

        View mNearShadow1;
        View mNearShadow2;
        View mNearShadow3;
    }

    /**
     * Sets every child's height to mWidth and leaves widths as declared in XML. Each child must be
     * a RelativeLayout carrying LinearLayout.LayoutParams, or the casts throw.
     */
    public void initLayoutParam(LinearLayout v) {
        int mChildSize = v.getChildCount();
        for (int i = 0; i < mChildSize; i++) {
            RelativeLayout mRel = (RelativeLayout) v.getChildAt(i);
            mParam = (android.widget.LinearLayout.LayoutParams) mRel.getLayoutParams();
            mParam.height = mWidth;
            mRel.setLayoutParams(mParam);
        }
    }

    @Override
    public int getPinnedHeaderState(int position) {
        // Positions 0 and 1 return 0; every later position, such as 5, returns 2.
        if (position < 2) {
            return 0;
        }

        return 2;
    }

    /**
     * One player is shared across all rows. It is replaced each time a different clip, or a clip
     * not in status 3, is played.
     */
    private VoiceNear mVoiceTool;
    /**
     * Static, so every adapter instance sees the same value. It holds the URL most recently
     * started and is emptied when a second tap stops that clip.
     */
    public static String mPreUrl;

    /**
     * Shows the play icon and duration, wires the tap, and then, if this entity's clip is the
     * tracked one, reflects the player's status. Status 0 swaps the icon and duration for a
     * spinner, status 3 shows the alternate icon without the duration, and any other status keeps
     * the default look.
     */
    public void drawAudioLayout(final RelativeLayout mRel, final NearEntity entity) {
        mRel.setVisibility(View.VISIBLE);

        final ImageView mArrowLeftIcon = (ImageView) mRel.findViewById(R.id.mNearPlayIcon);
        mArrowLeftIcon.setVisibility(View.VISIBLE);
        mArrowLeftIcon.setBackgroundResource(R.drawable.activity_sound_v1_2x);
        // The URL is stored as a tag so the click reads it from the view when tapped, after the
        // row may have been rebound.
        mArrowLeftIcon.setTag(entity.voice_url);
        mArrowLeftIcon.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The alpha animation runs before the guard, so even an ignored tap gives visual
                // feedback.
                v.startAnimation(IntPools.getAlphaAnim());

                // Taps that ClickHelper reports as too close together return without touching the
                // player.
                if (ClickHelper.isLongFastDoubleClick())
                    return;

                try {
                    if (v.getTag() != null) {
                        String mUrl = v.getTag().toString();
                        // a second tap on the clip that is playing stops it
                        if (mVoiceTool != null && !TextUtils.isEmpty(mPreUrl)
                                && TextUtils.equals(mPreUrl, mUrl)
                                && mVoiceTool.getVoiceStatus() == 3) {
                            mVoiceTool.resetStatus();
                            mPreUrl = "";
                        } else {
                            // Every case other than stopping the same clip builds a new player.
                            // The layout and voice length are set before playAudio so the player
                            // has them when playback starts.
                            mVoiceTool = new VoiceNear(mAct, mUrl);
                            mVoiceTool.mPreLayout = mRel;
                            mVoiceTool.mVoiceLen = entity.voice_length;
                            // mPreUrl is set before playAudio, so if playAudio throws, the URL
                            // stays recorded even though the exception is only printed.
                            mPreUrl = mUrl;
                            mVoiceTool.playAudio();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        final TextView mAudioDuration = (TextView) mRel.findViewById(R.id.mNearAudioLen);
        mAudioDuration.setVisibility(View.VISIBLE);
        // A voice_length of 12 shows as 12''.
        mAudioDuration.setText(entity.voice_length+"''");

        final ProgressBar mLoading = (ProgressBar) mRel.findViewById(R.id.mNearAudioLoad);
        mLoading.setVisibility(View.GONE);

        // drawAudioLayout runs only for a non-empty voice_url, so an empty or null mPreUrl never
        // matches here.
        if (TextUtils.equals(mPreUrl, entity.voice_url)) {
            if (mVoiceTool != null && mVoiceTool.mStatus == 0) {
                mArrowLeftIcon.setVisibility(View.GONE);
                mAudioDuration.setVisibility(View.GONE);
                mLoading.setVisibility(View.VISIBLE);
            } else if (mVoiceTool != null && mVoiceTool.mStatus == 3) {
                mArrowLeftIcon.setVisibility(View.VISIBLE);
                mArrowLeftIcon.setBackgroundResource(R.drawable.activity_sound2_v1_2x);
                mAudioDuration.setVisibility(View.GONE);
                mLoading.setVisibility(View.GONE);
            }

            // Points the player at the layout now showing its clip, so its later updates reach the
            // view on screen after recycling.
            if (mVoiceTool != null) {
                mVoiceTool.mPreLayout = mRel;
            }
        }
    }
}
