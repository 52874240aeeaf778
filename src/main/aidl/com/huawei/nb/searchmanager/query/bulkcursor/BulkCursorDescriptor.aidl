package com.huawei.nb.searchmanager.query.bulkcursor;

parcelable BulkCursorDescriptor;
