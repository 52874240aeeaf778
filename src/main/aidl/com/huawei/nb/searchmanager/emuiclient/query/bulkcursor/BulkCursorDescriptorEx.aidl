package com.huawei.nb.searchmanager.emuiclient.query.bulkcursor;

parcelable BulkCursorDescriptorEx;
