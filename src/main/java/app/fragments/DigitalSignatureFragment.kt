package app.fragments

import analytics.Analytics
import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.app.Activity
import android.content.Context
import android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
import android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
import android.graphics.Bitmap
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.Menu
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.torrevel.SignatureCanvas
import com.dorbedex.dorbedex.BaseActivity2
import io.id123.responderid.R
import signature.BitmapCache
import app.common.AppDialogs
import app.common.DialogCallback
import app.common.AppUtils
import organizations.Organization
import prefs.SharedPreferenceData

/**
 * Signature screen shown in landscape and full screen, with its own action bar view; it is the
 * Runnable for handler and the click listener for its buttons.
 */
class DigitalSignatureFragment : BaseFragment(), Runnable, View.OnClickListener {
    /*-----****** Fragment Declared Variables *******-----*/
    private var mContext: Context? = null
    private lateinit var actionBar: ActionBar
    private var savedInsetLeft = 0
    private var savedInsetRight = 0
    private var isAddingCard = false
    private lateinit var mSignatureCanvas: SignatureCanvas
    private lateinit var mImageViewCanvas: ImageView
    private lateinit var mClearCanvasButton: TextView
    private lateinit var mTextViewRemoveSignature: TextView
    private lateinit var mTextViewSaveButton: TextView

    /**
     * The no-argument Handler binds to the looper of the thread that creates the fragment.
     */
    private val handler = Handler()
    private var signatureStore = BitmapCache()
    private var signatureData = SharedPreferenceData()

    companion object {

        /*-----******** Fragment TAG **********-----*/
        private var fragmentTag = "FragmentDigitalSignature"

        fun getTag(): String {
            return fragmentTag
        }

        /*-----******* Fragment Titles *********-----*/
        private var actionBarTitle: String? = null
    }

    /**
     * clear runs after super, so no menu items remain, whatever super.onPrepareOptionsMenu added.
     */
    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)
        menu.clear()
    }

    override fun onResume() {
        super.onResume()
        val activity: Activity = (mContext as Activity?)!!
        // Landscape is requested here and portrait in onStop; the activity's earlier orientation is
        // not kept, so portrait is what remains after this screen.
        activity.requestedOrientation = SCREEN_ORIENTATION_LANDSCAPE
        setupActionBar(true)
    }

    override fun onDestroy() {
        super.onDestroy()
        // The listener is removed before the fullscreen flag is cleared; otherwise the status bar
        // coming back would trigger hideSystemUi and hide it again.
        clearSystemUiListener()
        /*-----********  Allow Status Bar ********-----*/
        clearFullscreenFlag(requireActivity())
    }


    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private fun registerSystemUiListener() {
        //hide the status bar again whenever the system UI becomes visible
        val activity: Activity = (mContext as Activity?)!!
        val decorView: View = activity.window.decorView
        decorView.setOnSystemUiVisibilityChangeListener { visibility ->
            if ((visibility and View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                hideSystemUi()
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private fun clearSystemUiListener() {
        //stop listening to system UI visibility changes
        val activity: Activity = (mContext as Activity?)!!
        val decorView: View = activity.window.decorView
        decorView.setOnSystemUiVisibilityChangeListener(null)
    }

    private fun hideSystemUi() {
        //hide the status bar
        addFullscreenFlag(getActivity())
    }

    private fun restoreActionBar() {
        //restore the action bar
        try {
            (actionBar.getCustomView().getParent() as Toolbar).setContentInsetsAbsolute(
                savedInsetLeft, savedInsetRight
            )
            // configureActionBar also overwrites actionBarTitle from the action bar. Any failure
            // in this block, including a parent that is not a Toolbar, is swallowed and leaves the
            // action bar as it was.
            configureActionBar(actionBar, true)
        } catch (e: Exception) {
        }
    }


    override fun inflateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // actionBar is lateinit and must be set before hideSystemUi and setupActionBar use it; the
        // !! throws if the fragment is not attached to an AppCompatActivity or it has no support
        // action bar.
        actionBar = (mContext as AppCompatActivity?)!!.supportActionBar!!
        hideSystemUi()
        registerSystemUiListener()
        /*-----******* Add action Bar with Back Button********-----*/
        setupActionBar(true)
        /*-----****** Inflate the layout for this fragment *******-----*/
        val view: View = inflater!!.inflate(R.layout.fragment_digital_signature, container, false)

        /*-----****** Initializing Views *******-----*/
        bindViews(view)

        // actionBarTitle lives in the companion object, so it carries over between instances. A
        // null title compares unequal here, and case is ignored in the comparison.
        if (actionBarTitle.equals(getResources().getString(R.string.add_card), true) ||
            actionBarTitle.equals(getResources().getString(R.string.edit_card), true)
        ) {
            // isAddingCard is only ever set to true in this class, never reset.
            isAddingCard = true
        }
        /*------- Button Click Listeners ---------*/
        mClearCanvasButton.setOnClickListener(this)
        mTextViewRemoveSignature.setOnClickListener(this)
        mTextViewSaveButton.setOnClickListener(this)

        //If the user had the signature seen in the signature canvas earlier, then the views are set according to them
        updateSignatureViews(signatureStore, signatureData, mImageViewCanvas, mSignatureCanvas)

        //Handling the changes of the state of the canvas here
        setSignatureCanvasListener()
        return view
    }

    @SuppressLint("SourceLockedOrientationActivity")
    override fun onStop() {
        super.onStop()
        /*-------- Removing pending callbacks  -------*/
        handler.removeCallbacks(this)
        /*-----******  Restores the Action Bar ******-----*/
        restoreActionBar()
        val activity: Activity = (mContext as Activity?)!!
        activity.requestedOrientation = SCREEN_ORIENTATION_PORTRAIT
    }

    /*------- Remove fullscreen flag from window manager ---------*/
    private fun clearFullscreenFlag(activity: Activity?) {
        if (activity != null) {
            val window = activity.window
            if (window != null) {
                window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
            }
        }
    }

    /*-------- Adding fullscreen flag to WIndow Manager (Will remove Status Bar) -----------*/
    private fun addFullscreenFlag(activity: Activity?) {
        if (activity != null) {
            val window = activity.window
            if (window != null) {
                window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        mSignatureCanvas.setupCanvas(mSignatureCanvas)

    }

    /** ---- Setting the action bar with close button and title ---------*/
    private fun setupActionBar(isDoneEnable: Boolean) {
        configureActionBar(actionBar, false)

        val v: View = LayoutInflater.from(getActivity()).inflate(R.layout.actionbar_signature, null, false)

        //set back button
        v.findViewById<ImageView>(R.id.tv_cancel).setOnClickListener(this)

        //layout configuration
        val title: TextView = v.findViewById(R.id.tv_title)
        title.text = actionBarTitle
        val tvSave: TextView = v.findViewById(R.id.tv_save)
        tvSave.visibility = View.GONE
        // tvSave stays GONE, so its alpha and listener only matter if something shows it later;
        // isDoneEnable true gives half transparency.
        tvSave.alpha = if (isDoneEnable) 0.5f else 1f
        tvSave.setOnClickListener(this)
        val params = Toolbar.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        actionBar.setCustomView(v, params)

        //remove inset
        val parent: Toolbar = v.getParent() as Toolbar
        // currentContentInsetLeft/Right are recorded only while savedInsetLeft is still 0, so
        // later calls keep the first values read; restoreActionBar passes this pair to the same
        // call that receives 0, 0 below.
        if (savedInsetLeft == 0) {
            savedInsetLeft = parent.currentContentInsetLeft
            savedInsetRight = parent.currentContentInsetRight
        }
        parent.setContentInsetsAbsolute(0, 0)
    }

    /** --- Configure the action Bar display options ---------*/
    private fun configureActionBar(actionBar: ActionBar?, isCenterAligned: Boolean) {
        //store title
        try {
            // On failure the previous actionBarTitle stays in place; the !! below still throws for
            // a null actionBar.
            val title: CharSequence = actionBar!!.getTitle()!!
            actionBarTitle = title.toString()
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // Every flag takes isCenterAligned except the custom-view flag, which takes its inverse.
        actionBar!!.setDisplayHomeAsUpEnabled(isCenterAligned)
        actionBar.setDisplayShowCustomEnabled(!isCenterAligned)
        actionBar.setDisplayShowHomeEnabled(isCenterAligned)
        actionBar.setDisplayShowTitleEnabled(isCenterAligned)
        actionBar.setDisplayUseLogoEnabled(isCenterAligned)
        actionBar.setHomeButtonEnabled(isCenterAligned)
    }

    /** --- Resetting the view States ---------*/
    private fun updateViewState() {
        try {
            // When both a saved and a drawn signature exist, both are deleted (saved, then drawn) before the single checks
            // below.
            if (signatureStore.hasSavedSignature(
                    mContext,
                    signatureData,
                ) && signatureStore.hasDrawnSignature(mContext, signatureData)
            ) {
                signatureStore.deleteSignature(getActivity(), signatureData, false)
                signatureStore.deleteSignature(getActivity(), signatureData, true)
                mImageViewCanvas.visibility = View.GONE
                mSignatureCanvas.visibility = View.VISIBLE
                mTextViewRemoveSignature.visibility = View.GONE
                mClearCanvasButton.visibility = View.VISIBLE
            }

            // The checks are re-evaluated after the deletes above, so this block sees whatever state
            // they left.
            if (signatureStore.hasSavedSignature(getActivity(), signatureData)) {
                signatureStore.deleteSignature(getActivity(), signatureData, false)
                mImageViewCanvas.visibility = View.GONE
                mSignatureCanvas.visibility = View.VISIBLE
                mTextViewRemoveSignature.visibility = View.GONE
            } else if (signatureStore.hasDrawnSignature(getActivity(), signatureData)) {
                signatureStore.deleteSignature(getActivity(), signatureData, true)
                mImageViewCanvas.visibility = View.GONE
                mSignatureCanvas.visibility = View.VISIBLE
                mTextViewRemoveSignature.visibility = View.GONE
            } else {
                // With neither signature present, nothing changes, including the clear button.
                return
            }
            mClearCanvasButton.visibility = View.VISIBLE
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }


    /** ------ Initializing Fragment Views ----------*/
    override fun bindViews(v: View?) {
        mSignatureCanvas = v!!.findViewById(R.id.signature_canvas)
        mImageViewCanvas = v.findViewById(R.id.canvas_image_view)
        mClearCanvasButton = v.findViewById(R.id.clear_canvas_button)
        // The two strings are joined with no separator between them.
        AppUtils.setAccessibilityDescription(mClearCanvasButton, getString(R.string.clear) + getString(R.string.button))
        mTextViewRemoveSignature = v.findViewById(R.id.remove_signature_button)
        mTextViewSaveButton = v.findViewById(R.id.save_button)
        AppUtils.setAccessibilityDescription(mTextViewSaveButton, getString(R.string.save) + getString(R.string.button))
    }


    /**
     * ----- Updating the views according to the signatures already present ----------*
     */
    private fun updateSignatureViews(
        signatureStore: BitmapCache,
        signatureData: SharedPreferenceData,
        canvasImageView: ImageView?,
        signatureCanvas: SignatureCanvas
    ) {
        // If both signatures exist, or only the saved one, the outcome depends on isAddingCard: editable
        // canvas when adding, otherwise the saved image from getSignatureBitmap(..., 1, false).
        if (signatureStore.hasSavedSignature(mContext, signatureData) && signatureStore.hasDrawnSignature(mContext, signatureData)) {
            if (isAddingCard) {
                canvasImageView!!.visibility = View.GONE
                signatureCanvas.visibility = View.VISIBLE
                mTextViewRemoveSignature.visibility = View.GONE
                mTextViewSaveButton.visibility = View.VISIBLE
            } else {
                canvasImageView!!.visibility = View.VISIBLE
                signatureCanvas.visibility = View.INVISIBLE
                mTextViewRemoveSignature.visibility = View.VISIBLE
                mTextViewSaveButton.visibility = View.GONE
                mClearCanvasButton.visibility = View.GONE
                // A null bitmap returns here, leaving the image view visible but empty and the
                // clear button hidden.
                val image: Bitmap = signatureStore.getSignatureBitmap(
                    mContext,
                    signatureData, 1, false
                ) ?: return
                canvasImageView.setImageBitmap(
                    image
                )
                return
            }
        } else if (!signatureStore.hasSavedSignature(mContext, signatureData)) {
            if (signatureStore.hasDrawnSignature(mContext, signatureData)) {
                // With only a drawn signature and not adding a card, the views are left as the layout
                // defines them.
                if (!isAddingCard) {
                    return
                }
                canvasImageView!!.visibility = View.GONE
                signatureCanvas.visibility = View.VISIBLE
                mTextViewRemoveSignature.visibility = View.GONE
                mTextViewSaveButton.visibility = View.VISIBLE
            } else {
                canvasImageView!!.visibility = View.GONE
                signatureCanvas.visibility = View.VISIBLE
                mTextViewRemoveSignature.visibility = View.GONE
                mTextViewSaveButton.visibility = View.VISIBLE
            }
        } else if (isAddingCard) {
            canvasImageView!!.visibility = View.GONE
            signatureCanvas.visibility = View.VISIBLE
            mTextViewRemoveSignature.visibility = View.GONE
            mTextViewSaveButton.visibility = View.VISIBLE
        } else {
            canvasImageView!!.visibility = View.VISIBLE
            signatureCanvas.visibility = View.INVISIBLE
            mTextViewRemoveSignature.visibility = View.VISIBLE
            mTextViewSaveButton.visibility = View.GONE
            mClearCanvasButton.visibility = View.GONE
            val image: Bitmap = signatureStore.getSignatureBitmap(
                mContext,
                signatureData, 1, false
            ) ?: return
            canvasImageView.setImageBitmap(
                image
            )
            return
        }
        // Reached only by the paths that show the editable canvas.
        mClearCanvasButton.visibility = View.VISIBLE
    }

    /**
     * ------- Attaching the listener to canvas so that it can respond to the touch events
     * and the animation of button colors and click ------------*
     */
    private fun setSignatureCanvasListener() {
        mSignatureCanvas.setOnActionPerformListener(object : SignatureCanvas.OnActionPerformListener {
            override fun onSignatureChanged() {
                // While the canvas is empty, clear and save are dimmed to half alpha and the action bar is
                // rebuilt with isDoneEnable true; otherwise both return to full alpha.
                if (mSignatureCanvas.isEmpty()) {
                    mClearCanvasButton.alpha = .5f
                    setupActionBar(true)
                    mTextViewSaveButton.alpha = .5f
                } else {
                    mClearCanvasButton.alpha = 1f
                    setupActionBar(false)
                    mTextViewSaveButton.alpha = 1f
                }
            }

            override fun onTouch(event: MotionEvent) {
                event.action
            }
        })
    }

    /*-------- Handling button clicks on views --------*/
    override fun onClick(v: View) {
        val id: Int = v.id

        when (id) {
            R.id.clear_canvas_button -> mSignatureCanvas.clear()

            R.id.remove_signature_button -> {
                // The listener is detached so repeated taps cannot open a second dialog; onDismiss
                // attaches it again.
                mTextViewRemoveSignature.setOnClickListener(null)
                val removeCallback = object : DialogCallback {
                    override fun onTextEntered(input: CharSequence) {
                    }

                    override fun onOptionSelected(
                        position: Int,
                        selectData: String,
                        selectDataUrl: String,
                        organization: Organization
                    ) {
                    }

                    override fun onPositiveButton() {
                        // The removal steps run only while isAdded() holds, but the analytics event
                        // below is logged either way.
                        if (isAdded()) {
                                updateViewState()
                                parentFragmentManager
                            val manager = parentFragmentManager
                            manager.popBackStack()
                        }

                        Analytics.logEvent(
                            Analytics.SIGNATURE_EVENT,
                            "status",
                            "removed"
                        )
                    }

                    override fun onNegativeButton() {
                        mTextViewRemoveSignature.setOnClickListener(this@DigitalSignatureFragment)
                    }
                }
                AppDialogs(
                    getActivity(),
                    getActivity()!!.resources.getString(R.string.remove_signature),
                    getActivity()!!.resources.getString(R.string.remove_signature_message_ask),
                    getActivity()!!.resources.getString(R.string.ok),
                    getActivity()!!.resources.getString(R.string.cancel),
                    removeCallback
                )
            }

            R.id.save_button -> {
                // Saving happens only when the canvas is not empty; otherwise the tap does nothing and the
                // listener stays attached.
                if (!mSignatureCanvas.isEmpty()) {
                    mTextViewSaveButton.setOnClickListener(null)
                    if (isAddingCard) {
                        if (isAdded()) {
                            // Back to the signature step, which shows the drawn signature (a second pop left
                            // the user on the card form, whose next step then never came).
                            signatureStore.saveSignature(getActivity(), mSignatureCanvas, isAddingCard)
                                parentFragmentManager
                            val manager = parentFragmentManager
                            manager.popBackStack()
                        }
                    } else {
                        // Here the signature is stored in onDismiss, not onConfirm, while the
                        // "added" event is logged only on confirm.
                        val savedCallback = object : DialogCallback {
                            override fun onTextEntered(input: CharSequence) {
                            }

                            override fun onOptionSelected(
                                position: Int,
                                selectData: String,
                                selectDataUrl: String,
                                organization: Organization
                            ) {
                            }

                            override fun onPositiveButton() {
                                Analytics.logEvent(
                                    Analytics.SIGNATURE_EVENT,
                                    "status",
                                    "added"
                                )
                            }

                            override fun onNegativeButton() {
                                if (isAdded()) {
                                    signatureStore.saveSignature(getActivity(), mSignatureCanvas, isAddingCard)
                                    // A host that is not BaseActivity2 makes the cast throw; that
                                    // is swallowed and the remaining steps still run.
                                    try {
                                        (getActivity() as BaseActivity2).onSignatureSaved()
                                    } catch (e: Exception) {
                                    }
                                    parentFragmentManager
                                    val manager = parentFragmentManager
                                    manager.popBackStack()
                                }
                            }
                        }
                        AppDialogs(
                            getActivity(),
                            getActivity()!!.resources.getString(R.string.signature_saved),
                            getActivity()!!.resources.getString(R.string.signature_saved_message),
                            getActivity()!!.resources.getString(R.string.ok),
                            savedCallback
                        )
                    }
                }
            }

            R.id.tv_cancel -> {
                parentFragmentManager
                // Catches the exception parentFragmentManager throws when the fragment is not
                // attached, so cancel never throws from here.
                try {
                    val manager = parentFragmentManager
                    manager.popBackStack()
                } catch (e: Exception) {
                }
            }
        }
    }

    /**
     * Runs hideSystemUi when this fragment is posted to handler.
     */
    override fun run() {
        hideSystemUi()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
    }

    override fun onDetach() {
        super.onDetach()
        // After this, every (mContext as Activity?)!! in this class throws until onAttach sets it
        // again.
        mContext = null
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        this.mContext = context
    }

}
