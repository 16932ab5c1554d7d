package com.branonix.mobile.ui

object NowPlayingQueueScreenLambdaInlinedItemsDefaultClosure4x0x1x0x1 : Function1<Any?, Nothing?> {
            override fun invoke(item: Any?): Nothing? {
                return null
            }
        }
