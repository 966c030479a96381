package com.rm.frond.ui
