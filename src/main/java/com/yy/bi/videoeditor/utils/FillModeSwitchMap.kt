package com.yy.bi.videoeditor.utils
