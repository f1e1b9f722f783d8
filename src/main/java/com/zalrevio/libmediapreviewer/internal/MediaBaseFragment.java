package com.zalrevio.libmediapreviewer.internal;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.zalrevio.libmediapreviewer.MediaCallback;

/**
 * Base of the previewer and its pages: inflates layoutId() and hands the view to initViews.
 */
public abstract class MediaBaseFragment extends Fragment {

    /**
     * The caller's callback, shared by the previewer and its pages (one preview shows at a time).
     */
    protected static MediaCallback mediaCallback;

    /**
     * The context the library reads its strings and resources from.
     */
    protected Context localizedContext;

    public static MediaBaseFragment newInstance(Class<? extends MediaBaseFragment> type, Bundle args) {
        try {
            MediaBaseFragment fragment = type.newInstance();
            fragment.setArguments(args);
            return fragment;
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(type + " needs a public no-argument constructor", e);
        }
    }

    public void setMediaCallback(MediaCallback callback) {
        mediaCallback = callback;
    }

    protected Bundle getParameters() {
        return getArguments();
    }

    protected abstract int layoutId();

    protected abstract void initViews(View view);

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        localizedContext = context;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(layoutId(), container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews(view);
    }

    public FragmentActivity getLifecycleActivity() {
        return getActivity();
    }
}
