package com.branonix.mobile.ui

class NowPlayingQueueScreenLambdaInlinedItemsDefaultClosure4x0x1x0x7(private val contentType: Function1<Any?, Any?>,
        private val items: List<Any?>) : Function1<Int, Any?> {
            override fun invoke(index: Int): Any? {
                return contentType.invoke(items.get(index))
            }
        }
