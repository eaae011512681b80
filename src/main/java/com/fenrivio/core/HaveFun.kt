package com.fenrivio.core

import android.app.Application

/**
 * The calling app's Application, receiver of visionRecognize and visionChooseRecognizes.
 */
open class HaveFun : Application()
