package com.brivodex.tv
