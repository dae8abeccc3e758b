/*
 * Base class for the kit's feature controllers. It stores the Context and KMPDFFactory for
 * subclasses in protected fields and provides enableOperate, which decides whether a feature may
 * be used right now. The decision depends only on the static Config.cropMode. While crop mode is
 * on, each handled type except CONTEXT_MENU is refused, and the factory's errorMessageCallback, if
 * present, receives CROPMODE_DISABLE_ANNOTATION. While crop mode is off, those types are allowed.
 * CONTEXT_MENU is always allowed, and a type without a case is refused silently.
 */
package com.briribex.kmpdfkit.manager.controller;

import android.content.Context;

import com.briribex.kmpdfkit.globaldata.Config;
import com.briribex.kmpdfkit.manager.KMPDFFactory;
import com.briribex.kmpdfkit.manager.listener.KMPDFErrorMessageCallback;

/**
 * 注释控制器
 */

public class KMPDFAnnotController {

    protected Context context;
    protected KMPDFFactory kmpdfFactory;

    /**
     * Package-private, so only classes in this package, such as the controllers here that extend
     * it, can construct it or reach it through super.
     */
    KMPDFAnnotController(Context context, KMPDFFactory kmpdfFactory) {
        this.context = context;
        this.kmpdfFactory = kmpdfFactory;
    }

    /**
     * 当前注释是否可以使用
     */
    public boolean enableOperate(KMPDFFactory.ControllerType controllerType) {
        // Every case returns, so there is no fall-through. Example: with cropMode true,
        // enableOperate(INK) notifies the callback once and returns false; with cropMode false, it
        // returns true with no callback. A null controllerType throws NullPointerException at this
        // switch.
        switch (controllerType) {
            case DOCUMENT:
                if (Config.cropMode) {
                    // The callback is optional; the refusal still returns false when neither the
                    // factory nor a callback is present to be told.
                    if (kmpdfFactory != null && kmpdfFactory.errorMessageCallback != null) {
                        kmpdfFactory.errorMessageCallback.onError(KMPDFErrorMessageCallback.ErrorId.CROPMODE_DISABLE_ANNOTATION);
                    }
                    return false;
                } else
                    return true;
            case FREETEXT:
                if (Config.cropMode) {
                    if (kmpdfFactory != null && kmpdfFactory.errorMessageCallback != null) {
                        kmpdfFactory.errorMessageCallback.onError(KMPDFErrorMessageCallback.ErrorId.CROPMODE_DISABLE_ANNOTATION);
                    }
                    return false;
                }else
                    return true;
            case MARKER_UP:
                if (Config.cropMode) {
                    if (kmpdfFactory != null && kmpdfFactory.errorMessageCallback != null) {
                        kmpdfFactory.errorMessageCallback.onError(KMPDFErrorMessageCallback.ErrorId.CROPMODE_DISABLE_ANNOTATION);
                    }
                    return false;
                }else
                    return true;
            case INK:
                if (Config.cropMode) {
                    if (kmpdfFactory != null && kmpdfFactory.errorMessageCallback != null) {
                        kmpdfFactory.errorMessageCallback.onError(KMPDFErrorMessageCallback.ErrorId.CROPMODE_DISABLE_ANNOTATION);
                    }
                    return false;
                }else
                    return true;
            case NOTE:
                if (Config.cropMode) {
                    if (kmpdfFactory != null && kmpdfFactory.errorMessageCallback != null) {
                        kmpdfFactory.errorMessageCallback.onError(KMPDFErrorMessageCallback.ErrorId.CROPMODE_DISABLE_ANNOTATION);
                    }
                    return false;
                }else
                    return true;
            case WATERMARK:
                if (Config.cropMode) {
                    if (kmpdfFactory != null && kmpdfFactory.errorMessageCallback != null) {
                        kmpdfFactory.errorMessageCallback.onError(KMPDFErrorMessageCallback.ErrorId.CROPMODE_DISABLE_ANNOTATION);
                    }
                    return false;
                }else
                    return true;
            case SHAPE:
                if (Config.cropMode) {
                    if (kmpdfFactory != null && kmpdfFactory.errorMessageCallback != null) {
                        kmpdfFactory.errorMessageCallback.onError(KMPDFErrorMessageCallback.ErrorId.CROPMODE_DISABLE_ANNOTATION);
                    }
                    return false;
                }else
                    return true;
            case STAMP:
                if (Config.cropMode) {
                    if (kmpdfFactory != null && kmpdfFactory.errorMessageCallback != null) {
                        kmpdfFactory.errorMessageCallback.onError(KMPDFErrorMessageCallback.ErrorId.CROPMODE_DISABLE_ANNOTATION);
                    }
                    return false;
                }else
                    return true;
            case SIGNATURE:
                if (Config.cropMode) {
                    if (kmpdfFactory != null && kmpdfFactory.errorMessageCallback != null) {
                        kmpdfFactory.errorMessageCallback.onError(KMPDFErrorMessageCallback.ErrorId.CROPMODE_DISABLE_ANNOTATION);
                    }
                    return false;
                }else
                    return true;
            case LINK:
                if (Config.cropMode) {
                    if (kmpdfFactory != null && kmpdfFactory.errorMessageCallback != null) {
                        kmpdfFactory.errorMessageCallback.onError(KMPDFErrorMessageCallback.ErrorId.CROPMODE_DISABLE_ANNOTATION);
                    }
                    return false;
                }else
                    return true;
            case SELECT_TEXT:
                if (Config.cropMode) {
                    if (kmpdfFactory != null && kmpdfFactory.errorMessageCallback != null) {
                        kmpdfFactory.errorMessageCallback.onError(KMPDFErrorMessageCallback.ErrorId.CROPMODE_DISABLE_ANNOTATION);
                    }
                    return false;
                }else
                    return true;
            case LONGCLICK:
                if (Config.cropMode) {
                    if (kmpdfFactory != null && kmpdfFactory.errorMessageCallback != null) {
                        kmpdfFactory.errorMessageCallback.onError(KMPDFErrorMessageCallback.ErrorId.CROPMODE_DISABLE_ANNOTATION);
                    }
                    return false;
                }else
                    return true;
            // Skips the cropMode check, so the long-press context menu stays available in crop
            // mode and no error is reported.
            case CONTEXT_MENU:
                return true;
            case FORM:
                if (Config.cropMode) {
                    if (kmpdfFactory != null && kmpdfFactory.errorMessageCallback != null) {
                        kmpdfFactory.errorMessageCallback.onError(KMPDFErrorMessageCallback.ErrorId.CROPMODE_DISABLE_ANNOTATION);
                    }
                    return false;
                }else
                    return true;
        }
        // Reached only for ControllerType values that have no case above; they are refused without
        // notifying errorMessageCallback.
        return false;
    }
}
