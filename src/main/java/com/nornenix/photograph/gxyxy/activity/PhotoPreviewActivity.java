/*
 * Shows every stored file for one customer in a swipeable pager. PDFs open in a PDF view, ".jpg"
 * files in a zoomable image, and any other file as a fixed icon. The records come from a greenDAO
 * query on CustomerId, ordered by Index. The adapter, the page listener, the header and delete
 * buttons and the event handler all share imageBeanList and the current page index `position`, so
 * each must be updated together with the others. Events from the bus reload the list, close the
 * screen, or delete the current record after the delete dialog.
 */
package com.nornenix.photograph.gxyxy.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.github.barteksc.pdfviewer.PDFView;
import com.nornenix.photograph.GlideApp;
import com.nornenix.photograph.R;
import com.nornenix.photograph.gxyxy.base.AppManager;
import com.nornenix.photograph.gxyxy.base.BaseActivity;
import com.nornenix.photograph.gxyxy.base.Event;
import com.nornenix.photograph.gxyxy.db.DbUtil;
import com.nornenix.photograph.gxyxy.fragment.TipsDialogFragment;
import com.nornenix.photograph.gxyxy.greendao.UpLoadFileBeanDao;
import com.nornenix.photograph.gxyxy.module.UpLoadFileBean;
import com.nornenix.photograph.gxyxy.util.DensityUtils;
import com.nornenix.photograph.gxyxy.util.EventBusUtil;
import com.nornenix.photograph.gxyxy.util.ToolsConf;
import com.nornenix.photograph.gxyxy.view.PinchImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.greendao.query.Query;

public class PhotoPreviewActivity extends BaseActivity {
    private ViewPager viewpager;
    private PDFView pdfView;
    private Query<UpLoadFileBean> query;
    private MyAdapter adapter;
    private int position;
    private long id;
    /**
     * Read from the "tasktype" intent extra. When true, the edit, delete and OCR controls are
     * hidden, and the first page keeps OCR off whatever its image info says.
     */
    private boolean tasktype = false;
    /**
     * Replaced wholesale by query results. The adapter reads this list directly, so any change
     * must be followed by a new adapter or notifyDataSetChanged.
     */
    private List<UpLoadFileBean> imageBeanList = new ArrayList();
    /**
     * Single-element list handed to the clip screen. It is cleared before each use so it only ever
     * carries the record on the current page.
     */
    private ArrayList<UpLoadFileBean> listUfbean = new ArrayList<>();
    private ImageButton ib_edit, ib_del;

    @Override
    public void bindLayout() {
        setContentView(R.layout.activity_photo_preview);
    }

    @Override
    public void initView() {
        ib_edit = (ImageButton) findById(R.id.photopreview_ib_edit);
        ib_del = (ImageButton) findById(R.id.photopreview_ib_del);
        viewpager = (ViewPager) findById(R.id.photopreview_vp);
        // The initial control visibility comes from the intent flag, not from the record's own
        // task type. Later page changes use the record's value instead.
        tasktype = getIntent().getBooleanExtra("tasktype", false);
        isTasktype(tasktype);
        headTvRight.setText(getStr(R.string.editStr));
        headBtnRight.setVisibility(View.VISIBLE);

        // Turns the right header button into a text-only "OCR" label: wrap width, 22dp high, 60dp
        // in from the right edge and vertically centred. The margin keeps it clear of the edit
        // text on the far right, and a background of 0 removes any drawable.
        headBtnRight.setText("OCR");
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, DensityUtils.dip2px(this, 22));
        layoutParams.setMargins(0, 0, DensityUtils.dip2px(this, 60), 0);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        headBtnRight.setLayoutParams(layoutParams);
        headBtnRight.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        headBtnRight.setBackgroundResource(0);

        headTvBack.setVisibility(View.VISIBLE);
        headBtnLeft.setVisibility(View.GONE);
        headTvBack.setOnClickListener(this);
        headBtnRight.setOnClickListener(this);
        headTvRight.setOnClickListener(this);
        ib_del.setOnClickListener(this);
        ib_edit.setOnClickListener(this);
    }

    @Override
    public void doBusiness(Context mContext) {

        // Both extras default to 0. An absent id queries CustomerId 0, and an absent position
        // opens the first page.
        id = getIntent().getLongExtra("id", 0);
        position = getIntent().getIntExtra("position", 0);

        // Selects all records belonging to this customer in ascending Index order. Pager page i is
        // therefore the i-th record by Index.
        query = DbUtil.getImageFileHelper().queryBuilder()
                .where(UpLoadFileBeanDao.Properties.CustomerId.eq(id))
                .orderAsc(UpLoadFileBeanDao.Properties.Index)
                .build();
        imageBeanList = query.list();

        // With no records the screen only shows a toast and hides the controls. No adapter or page
        // listener is installed.
        if (imageBeanList.size() == 0) {
            showToast(getStr(R.string.str_noexistent));
            headBtnRight.setVisibility(View.GONE);
            headTvRight.setVisibility(View.GONE);
            ib_del.setVisibility(View.GONE);
        } else {
            // Title is the 1-based page over the total; for example, position 2 with 5 records
            // shows "3/5".
            headTitle.setText((position + 1) + "/" + imageBeanList.size());
            // OCR is offered only when the record's image info is longer than 10 characters and
            // the screen was not opened as a task. isOcr then hides the edit text for non-jpg
            // files.
            if (imageBeanList.get(position).getImageInfo() != null && imageBeanList.get(position).getImageInfo().length() > 10) {
                if (!tasktype) {
                    isOcr(true);
                } else {
                    isOcr(false);
                }

            } else {
                isOcr(false);

            }
            // The adapter is set, and the start page selected, before the listener is added.
            setImgVp();
            viewpager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int i, float v, int i1) {

                }

                @Override
                public void onPageSelected(int i) {
                    headTitle.setText((i + 1) + "/" + imageBeanList.size());
                    position = i;
                    // A record whose tasktype is "0" hides edit, delete and OCR. Any other value
                    // re-shows them and then applies the image-info rule, so the edit text can be
                    // hidden again for non-jpg files.
                    if (imageBeanList.get(position).getTasktype() != null && imageBeanList.get(position).getTasktype().equals("0")) {
                        isTasktype(true);
                    } else {
                        isTasktype(false);
                        if (imageBeanList.get(position).getImageInfo() != null && imageBeanList.get(position).getImageInfo().length() > 10) {
                            isOcr(true);
                        } else {
                            isOcr(false);

                        }
                    }
                }

                @Override
                public void onPageScrollStateChanged(int i) {
                }
            });
        }
    }

    @Override
    public void widgetClick(View v) {
        switch (v.getId()) {
            case R.id.head_tv_left:
                AppManager.getAppManager().finishActivity(this);
                break;
            case R.id.head_tv_right:
                // Edit opens ClipActivity for the current record. The record is passed both as
                // separate fields and as a one-item serialized list; "imgname" is only the last
                // path segment, e.g. "a.jpg" from "/x/y/a.jpg".
                listUfbean.clear();
                listUfbean.add(imageBeanList.get(position));
                Bundle bdle = new Bundle();
                bdle.putBoolean("isEdit", true);
                bdle.putString("imgpath", imageBeanList.get(position).getPath());
                bdle.putString("name", imageBeanList.get(position).getName());
                bdle.putString("path", getIntent().getStringExtra("path"));
                bdle.putString("imgname", new File(imageBeanList.get(position).getPath()).getName().toString());
                bdle.putSerializable("listUfbean", listUfbean);
                bdle.putLong("id", id);
                startActivity(ClipActivity.class, bdle);
                overridePendingTransition(0, 0);
                break;
            case R.id.head_btn_right:
                // OCR routes on the record's imgtype: "2" opens the training screen, "1" the OCR
                // screen and "999" the AI OCR screen. "3" does nothing, and any other value or
                // null only shows a tip toast.
                Bundle bundle = new Bundle();
                bundle.putLong("id", id);
                bundle.putString("optype", "0");
                bundle.putInt("position", position);
                bundle.putString("imgpath", imageBeanList.get(position).getPath());
                if ("2".equals(imageBeanList.get(position).getImgtype())) {
                    startActivity(OcrTrainActivity.class, bundle);
                } else if ("1".equals(imageBeanList.get(position).getImgtype())) {
                    startActivity(OcrActivity.class, bundle);
                } else if ("3".equals(imageBeanList.get(position).getImgtype())) {
                    // nothing to open for this type
                } else if ("999".equals(imageBeanList.get(position).getImgtype())) {
                    startActivity(AiOcrActivity.class, bundle);
                } else {
                    showToast(getStr(R.string.str_ocrtips));
                }
                break;
            case R.id.photopreview_ib_del:
                // Only shows the confirmation dialog. Removing the record happens in receiveEvent
                // when event code 20 arrives.
                TipsDialogFragment dialog = new TipsDialogFragment();
                if (!dialog.isAdded()) {
                    dialog.show(getFragmentManager(), ToolsConf.imgvpDelTag);
                }

                break;
            default:
                break;
        }
    }

    /**
     * Builds a fresh adapter each time and jumps back to `position`. A reload therefore keeps the
     * user on the same page index.
     */
    private void setImgVp() {

        adapter = new MyAdapter();
        viewpager.setAdapter(adapter);
        viewpager.setCurrentItem(position);
    }


    /**
     * Creates one page view per record on demand and removes it when the pager discards it.
     */
    private class MyAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return imageBeanList.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            return view == o;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view;
            // The PDF check matches only ".pdf" or ".PDF" exactly, so a mixed-case extension falls
            // through to the image branch.
            if (imageBeanList.get(position).getPath().endsWith(".pdf") || imageBeanList.get(position).getPath().endsWith(".PDF")) {
                // The field keeps only the most recently created PDF view. Each PDF page gets its
                // own instance.
                pdfView = new PDFView(PhotoPreviewActivity.this, null);
                pdfView.fromFile(new File(imageBeanList.get(position).getPath())).load();
                view = pdfView;
                container.addView(view);
            } else {
                PinchImageView pinchImageView = new PinchImageView(PhotoPreviewActivity.this);
                // This check ignores case, so ".JPG" and ".jpg" both load the file itself. Every
                // other extension shows the ic_word resource instead.
                if (!imageBeanList.get(position).getPath().toUpperCase().endsWith(".jpg".toUpperCase())) {
                    GlideApp.with(PhotoPreviewActivity.this)
                            .load(R.mipmap.ic_word)
                            .into(pinchImageView);
                } else {
                    GlideApp.with(PhotoPreviewActivity.this)
                            .load(imageBeanList.get(position).getPath())
                            .into(pinchImageView);
                }

                view = pinchImageView;
                container.addView(view);
            }

            return view;
        }

        /**
         * Removes the page's view from the pager, which is the same object returned by
         * instantiateItem; that identity is what isViewFromObject compares.
         */
        @Override
        public void destroyItem(ViewGroup view, int position, Object object) {
            ((ViewPager) view).removeView((View) object);
        }

        /**
         * Returning POSITION_NONE makes every notifyDataSetChanged rebuild all live pages. Without
         * it, a deletion would leave the removed record's view on screen.
         */
        @Override
        public int getItemPosition(Object object) {
            // 强制adapter 重新加载view
            return POSITION_NONE;
        }
    }

    @Override
    protected void receiveEvent(Event event) {
        switch (event.getCode()) {
            case 7:
                // Code 7 re-runs the same customer query and rebuilds the pager, keeping the
                // current `position`.
                query = DbUtil.getImageFileHelper().queryBuilder()
                        .where(UpLoadFileBeanDao.Properties.CustomerId.eq(id))
                        .orderAsc(UpLoadFileBeanDao.Properties.Index)
                        .build();
                imageBeanList = query.list();
                setImgVp();
                break;
            case 15:
                AppManager.getAppManager().finishActivity(this);
                break;
            case 20:
                // Deleting the only record removes it, broadcasts event 6 and closes the screen,
                // since no page would remain.
                if (imageBeanList.size() == 1) {
                    DbUtil.getImageFileHelper().delete(imageBeanList.get(position));
                    EventBusUtil.sendEvent(new Event<>(6));
                    AppManager.getAppManager().finishActivity(this);
                } else {
                    // Otherwise the current record is deleted from the database and the list, and
                    // the pages are rebuilt. The title keeps the same index: deleting page 3 of 5
                    // shows "3/4", now holding the record that followed.
                    UpLoadFileBean ufb = imageBeanList.get(position);
                    DbUtil.getImageFileHelper().delete(ufb);
                    imageBeanList.remove(ufb);
                    adapter.notifyDataSetChanged();
                    headTitle.setText((position + 1) + "/" + imageBeanList.size());
                }
                break;
            default:

                break;
        }
    }

    @Override
    protected boolean isRegisterEventBus() {
        return true;
    }

    @Override
    public void onBackPressed() {
        // After the default back handling it also fires the back header view's click listener, so
        // widgetClick runs for that view.
        super.onBackPressed();
        headTvBack.performClick();
    }

    /**
     * Shows or hides the edit text, delete button and OCR button together.
     */
    private void isTasktype(boolean isTasktype) {
        if (isTasktype) {
            headTvRight.setVisibility(View.GONE);
            ib_del.setVisibility(View.GONE);
            headBtnRight.setVisibility(View.GONE);
        } else {
            headTvRight.setVisibility(View.VISIBLE);
            ib_del.setVisibility(View.VISIBLE);
            headBtnRight.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sets the OCR button's visibility, then hides the edit text for any non-jpg record. It never
     * makes the edit text visible, so that depends on an earlier isTasktype call. It reads the
     * record at `position`, so the list must not be empty.
     */
    private void isOcr(boolean isOcr) {
        if (isOcr) {
            headBtnRight.setVisibility(View.VISIBLE);
        } else {
            headBtnRight.setVisibility(View.GONE);
        }
        // 如果选中的不是jpg图片，则不能编辑图片
        if (!imageBeanList.get(position).getPath().toUpperCase().endsWith(".jpg".toUpperCase())) {
            headTvRight.setVisibility(View.GONE);
        }
    }

}
