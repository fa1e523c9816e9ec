var cciobjects = {};
