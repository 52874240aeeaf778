package com.huawei.nb.database.bean;

parcelable SearchTaskItem;
